/*
 * Checks digital inputs by watching whether a low and a high level are each seen at least once. A
 * poller refreshes the list every 500 ms, and each getView reads its row's pin and sets the shared
 * flags isGetStatus0 and isGetStatus1. A separate one-second timer counts phases and calls onOK
 * once both flags are set; if the phase count reaches MAX_TEST_LENGTH first, it calls onCancel.
 * The flags are shared by all pins, so a 0 on one pin and a 1 on another already satisfy the
 * check.
 */
package com.evmenia.test;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmenia.tp08a53.R;

public class DITest extends TestActivity {
	
    private static final String TAG = DITest.class.getSimpleName();

    private static final int TIME_TEST_EACH_PIN = 1000; // msec 
    /**
     * One list row per pin; the array length is also the adapter's row count.
     */
    private static final int[] mDiPins = { 24, 23, 16, 15 };
    /**
     * Number of one-second phases; the fifth tick ends the test with onCancel if it has not passed
     * earlier.
     */
    private static final int  MAX_TEST_LENGTH = 5;
    
    private boolean isStartTesting = false;
    
    private TextView mWholeView;
    private ProgressBar progressBar;

    private ListView mListView;
    private AdapterView mAdapterView;
    
    private Handler mHandler = new Handler();
    private Runnable mUpdateTimer = new Runnable() {
    	public void run() {
        	updateTimerView();
    	}
    };

    /**
     * Reposts itself every 500 ms; each refresh makes getView read every visible pin again.
     */
    private Runnable mUpdateStatus = new Runnable() {
    	public void run() {
    		mAdapterView.notifyDataSetChanged();
    		mHandler.postDelayed(this, 500);
    	}
    };
    
    /**
     * Header views; the output and transmit columns are hidden because only inputs are checked
     * here.
     */
    private TextView mOutput, mTransmit, mInput, mReceive;
	private TextView mStatus1, mStatus0;
	
    private boolean mContinue;
    /**
     * Set once a pin reads 0 or 1 respectively. Only mTestPhase is reset on resume, so levels seen
     * before a pause still count.
     */
    private boolean isGetStatus0 = false;
    private boolean isGetStatus1 = false;
    private int mTestPhase;    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.di);
        logd("onCreate()");

		mOutput = (TextView) findViewById(R.id.dio_output);
		mTransmit = (TextView) findViewById(R.id.dio_transmit);
		mInput = (TextView) findViewById(R.id.dio_input);
		mReceive = (TextView) findViewById(R.id.dio_receive);
        mOutput.setVisibility(View.GONE);
        mTransmit.setVisibility(View.GONE);
        
        mWholeView = (TextView) findViewById(R.id.whold_view);
        mWholeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	return onTouchEvent(event);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setMax(MAX_TEST_LENGTH);
        
        mListView  = (ListView) findViewById(R.id.listview);
    	mAdapterView = new AdapterView(this);
    	mListView.setAdapter(mAdapterView);
        mListView.setEnabled(false);

        mContinue = true;
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	boolean result;
    	// While the test is running the touch is not consumed; after a failure the touch calls
    	// queryTestResult.
    	if (isStartTesting) {
        	result = false;
        } else {
        	queryTestResult();
        	result = true;
        } 
    	return result;
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        logd("onResume()");
        mTestPhase = 0;
        // The poller starts here because onPause removes it.
        mHandler.post(mUpdateStatus);
        startTest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending callback, including the poller and the timer.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Schedules the first timer tick and counts phase one.
     */
    protected boolean startTest() {
    	boolean result = true;
    	isStartTesting = true;
    	mHandler.postDelayed(mUpdateTimer, TIME_TEST_EACH_PIN);
        mTestPhase++;
    	return result;
	}
    
    /**
     * Phase 1 at the first tick: the bar shows 1, the next tick is posted and the phase becomes 2,
     * then the flags are checked. Ticks one to four post the next tick and may pass; the fifth
     * tick finds phase 5, not below 5, and cancels. Reporting onOK does not stop the next tick
     * from being posted.
     */
    private void updateTimerView() {
    	progressBar.setProgress(mTestPhase);
        if (mTestPhase < MAX_TEST_LENGTH) {
        	mHandler.postDelayed(mUpdateTimer, TIME_TEST_EACH_PIN);
            mTestPhase++;
            if (isGetStatus0 && isGetStatus1) 
            	onOK();
            
        } else {
        	isStartTesting = false;
        	onCancel();
        }
    }
    
    /**
     * No range check; callers pass adapter positions, which run from 0 to mDiPins.length - 1. The
     * pin is put in mode 1 before it is read.
     */
    private int getDigitalInput(int pin) {
    	mGPIOMgr.setModed(mDiPins[pin], 1);
    	int value = mGPIOMgr.getDIO(mDiPins[pin]);
    	return value;
    }
    
    protected void onPause() {
        super.onPause();

        logd("onPause()");
        mHandler.removeCallbacks(mUpdateTimer);
        mHandler.removeCallbacks(mUpdateStatus);
        
        if (mContinue) {
        	mContinue = false;
        }
    }
    
    /**
     * The adapter reads hardware as well as building rows: each getView call samples one pin and
     * updates the shared level flags.
     */
    private class AdapterView extends BaseAdapter {
        private LayoutInflater mInflater;

        public AdapterView(Context context) {
        	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
   
        public int getCount() {
            return mDiPins.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
  
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 ViewHolder holder = null;
			 if (convertView == null) {
	                convertView = mInflater.inflate(R.layout.di_adapter, parent, false);
	                holder = new ViewHolder();
	                holder.mInput = (TextView) convertView.findViewById(R.id.input);
	                holder.mReceive = (TextView) convertView.findViewById(R.id.receive_value);
	                holder.mStatus0= (TextView) convertView.findViewById(R.id.status_0);
	                holder.mStatus1= (TextView) convertView.findViewById(R.id.status_1);
	                convertView.setTag(holder);
			 } else {
	                holder = (ViewHolder)convertView.getTag();
			 }
			 holder.mInput.setText(String.format(getString(R.string.str_dio), mDiPins[position]));						
			 int value = getDigitalInput(position);
			 holder.mReceive.setText(String.valueOf(value));            		
			 // A level not yet seen on any pin is shown as Fail in red until a read at that level
			 // turns it to Pass.
			 if (!isGetStatus0) {
				 holder.mStatus0.setText("Fail");
				 holder.mStatus0.setTextColor(Color.RED);
			 }
			 if (!isGetStatus1) {
				 holder.mStatus1.setText("Fail");
				 holder.mStatus1.setTextColor(Color.RED);
			 }
			 // Any value other than 1 is treated as the low level.
			 if (value == 1) { // high
				 holder.mStatus1.setText("Pass");
				 holder.mStatus1.setTextColor(Color.GREEN);
				 isGetStatus1 = true;
			 } else {
				 holder.mStatus0.setText("Pass");
				 holder.mStatus0.setTextColor(Color.GREEN);
				 isGetStatus0 = true;
			 }
			 return convertView;
		}
		
		class ViewHolder {
			TextView mInput;
	        TextView mReceive;
	        TextView mStatus1, mStatus0;
		}
    }
    
}
