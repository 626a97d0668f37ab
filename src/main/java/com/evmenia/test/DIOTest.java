/*
 * Runs a loopback check from digital outputs to digital inputs, one list row per entry in
 * PASS_VALUE. For each row, mSetGPIOValue drives the output pin to the expected value, and about
 * 500 ms later mUpdateTimer reads the paired input pin, marks the row Pass or Fail and schedules
 * the next row. The first write is at 500 ms and the first read at 1500 ms; after that each read
 * posts the next write at +1000 ms and the next read at +1500 ms. After the last row the test
 * reports onCancel if any row failed and onOK otherwise. A touch is ignored while testing and
 * calls queryTestResult afterwards.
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

public class DIOTest extends TestActivity {
	
    private static final String TAG = "DIOTest";
    /**
     * Delay from scheduling a row's check to reading its input; with the write posted 500 ms or
     * 1000 ms earlier in the same round, the input always has 500 ms to settle.
     */
    private static final int TIME_TEST_EACH_PIN = 1500; // msec 
    /**
     * Expected level for each row in order. Its length sets the number of rows, the number of
     * phases and the progress bar maximum.
     */
    private static final int[] PASS_VALUE = { 1, 0 };
    private static final int TEST_DIO_PINS = PASS_VALUE.length;
    private static final int  MAX_TEST_LENGTH = PASS_VALUE.length;
    
    /**
     * Input and output pin numbers paired by row index; setDigitalOutput and getDigitalInput look
     * them up here.
     */
    private static final int[] mDiPins = { 24, 24 };
    private static final int[] mDoPins = { 119, 119 };

    
    /**
     * Set when the test starts and cleared after the last row, so touches only count once the test
     * is finished.
     */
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
     * Drives the current row's output pin, but only while mPinIndex still names a row.
     */
    private Runnable mSetGPIOValue = new Runnable() {
    	public void run() {
    		if (mPinIndex < TEST_DIO_PINS) {
        		setDigitalOutput(mPinIndex, PASS_VALUE[mPinIndex]);    			    			
    		}
    	}
    };
    
    private boolean mContinue;
    /**
     * Number of rows started so far, which is also the progress bar value.
     */
    private int mTestPhase;    
    /**
     * Row currently under test and number of rows that failed so far.
     */
    private int mPinIndex = 0, mError = 0 ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dio);
        logd("onCreate()");
        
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
    	// While the test is running the touch is not consumed.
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
        
        // Counters are reset on each resume, so a test cut short by onPause starts again from the
        // first row.
        mTestPhase = 0;
        mPinIndex = 0;
        mError = 0;
        startTest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Schedules the first write and read and counts phase one. Always returns true.
     */
    protected boolean startTest() {
    	boolean result = true;
    	isStartTesting = true;
    	mHandler.postDelayed(mSetGPIOValue, 500L);
    	mHandler.postDelayed(mUpdateTimer, TIME_TEST_EACH_PIN);
        mTestPhase++;
    	return result;
	}
    
    /**
     * With two rows: the first tick reads row 0 with phase 1; since 1 < 2 it posts the next write
     * and read and moves to phase 2 and row 1. The second tick reads row 1, finds 2 is not less
     * than 2, and reports the result from mError.
     */
    private void updateTimerView() {
    	progressBar.setProgress(mTestPhase);    	
    	int pin = mPinIndex;
    	int digitalValue = getDigitalInput(pin);
    	
    	// getChildAt indexes the visible rows, so this relies on every row being on screen.
    	View child = mListView.getChildAt(pin);        		
		TextView rcvValue = (TextView) child.findViewById(R.id.receive_value);        		
		TextView status = (TextView) child.findViewById(R.id.status);            		
		// A read that differs from the expected value marks the row Fail and adds one to mError.
		String statusValue = (digitalValue == PASS_VALUE[pin]) ? "Pass" : "Fail";

		rcvValue.setText(String.valueOf(digitalValue));
		status.setText(statusValue);
	    if (statusValue.equals("Fail")) {
	    	status.setTextColor(Color.RED);
	    	mError++;
	    } else {
	    	status.setTextColor(Color.GREEN);
	    }
	    logd("updateTimerView() mTestPhase : " + mTestPhase);

        if (mTestPhase < MAX_TEST_LENGTH) {
        	mHandler.postDelayed(mSetGPIOValue, 1000L);
        	mHandler.postDelayed(mUpdateTimer, TIME_TEST_EACH_PIN);
            mTestPhase++;
            mPinIndex++;
            
        } else {
        	isStartTesting = false;
        	if (mError > 0) {
        		onCancel();
        	} else {
        		onOK();
        	}
        }
    }
    
    /**
     * Values other than 0 or 1 and out-of-range rows are ignored. The pin is put in mode 0 before
     * it is written, and the row shows the value sent.
     */
    private void setDigitalOutput(int pin, int value) {
    	if ((value == 1 || value == 0) && (pin >= 0 && pin < TEST_DIO_PINS)) {
        	logd("setDigitalOutput = " + pin);
    		mGPIOMgr.setModed(mDoPins[pin], 0);
        	mGPIOMgr.setDIO(mDoPins[pin], value);
        	logd("Set DO[" + mDoPins[pin] + "]= " + value);
        	View child = mListView.getChildAt(pin);
    		TextView mTxTxt = (TextView) child.findViewById(R.id.pass_value);        		
    		mTxTxt.setText(String.valueOf(value));
    	}
    }
    
    /**
     * Returns 1 for an out-of-range row without touching hardware; otherwise the pin is put in
     * mode 1 before it is read.
     */
    private int getDigitalInput(int pin) {
    	int value = 1;
    	if (pin >= 0 && pin < TEST_DIO_PINS) {
        	mGPIOMgr.setModed(mDiPins[pin], 1);
        	value = mGPIOMgr.getDIO(mDiPins[pin]);
    		logd("***Get DI[" + mDiPins[pin] + "]= " + value);
    	}
    	return value;
    }
    
    protected void onPause() {
        super.onPause();

        logd("onPause()");
        // Both pending steps are dropped, so the sequence stops where it was; onResume starts it
        // again.
        mHandler.removeCallbacks(mUpdateTimer);
        mHandler.removeCallbacks(mSetGPIOValue);
        if (mContinue) {
        	mContinue = false;
        }
    }
    
    /**
     * Builds one row per pin pair with the output and input pin labels filled in. The pass,
     * receive and status columns are filled later by direct view lookups.
     */
    private class AdapterView extends BaseAdapter {
        private LayoutInflater mInflater;

        public AdapterView(Context context) {
        	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
   
        public int getCount() {
            return TEST_DIO_PINS;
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
	                convertView = mInflater.inflate(R.layout.dio_adapter, parent, false);
	                holder = new ViewHolder();
	                holder.mOutput = (TextView) convertView.findViewById(R.id.output);
	                holder.mPass = (TextView) convertView.findViewById(R.id.pass_value);
	                holder.mInput = (TextView) convertView.findViewById(R.id.input);
	                holder.mReceive = (TextView) convertView.findViewById(R.id.receive_value);
	                holder.mStatus= (TextView) convertView.findViewById(R.id.status);
	                convertView.setTag(holder);
			 } else {
	                holder = (ViewHolder)convertView.getTag();
			 }
			        holder.mOutput.setText(String.format(getString(R.string.str_dio), mDoPins[position]));
	                holder.mInput.setText(String.format(getString(R.string.str_dio), mDiPins[position]));						
			 return convertView;
		}
		
		/**
		 * Caches the row's views in the row's tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
	        TextView mOutput;
			TextView mPass;
			TextView mInput;
	        TextView mReceive;
	        TextView mStatus;
		}
    }
    
}
