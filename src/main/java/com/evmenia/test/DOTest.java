/*
 * Steps through an eight-entry table, writing one value to one GPIO pin per step, paced by a
 * handler that ticks every 1500 ms. Each write also shows the value in that pin's list row, and
 * each tick advances a progress bar. The run starts in onResume and is cancelled in onPause, with
 * the pins driven low both before a run and on pause. After the last tick queryTestResult is
 * called, and later touches call it again.
 */
package com.evmenia.test;

import android.content.Context;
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

public class DOTest extends TestActivity {
	private static final String TAG = DOTest.class.getSimpleName();

	/**
	 * Gap between ticks in ms; each pin write lands inside that gap, 500 ms after start for the
	 * first pin and 1000 ms after a tick for the rest.
	 */
	private static final int TIME_TEST_EACH_PIN = 1500;
	/**
	 * Value written at each step by index: the first four steps write 1 and the last four write 0.
	 * Its length also sets the step count, the list size and the progress maximum.
	 */
	private static final int[] PASS_VALUE = {1, 1, 1, 1, 
		0, 0, 0, 0};

	private static final int TEST_DIO_PINS = PASS_VALUE.length;
	private static final int MAX_TEST_LENGTH = PASS_VALUE.length;

	/**
	 * GPIO numbers by step index; the second half repeats the first, so each of the four distinct
	 * pins is driven to 1 and then, in the same order, back to 0.
	 */
	private static final int mDoPins[] = {119, 117, 107, 18, 
		119, 117, 107, 18};

	/**
	 * Counts scheduled phases and runs one ahead of mPinIndex, because startTest counts the first
	 * phase before any tick has run.
	 */
	private int mTestPhase;

	private TextView mOutput;
	private TextView mTransmit;
	private TextView mInput;
	private TextView mReceive;
	private TextView mStatus;
	private TextView mWholeView;

	/**
	 * True from startTest until the last tick; while it is set, touches are left unhandled and no
	 * result is queried.
	 */
	private boolean isStartTesting = false;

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
	 * This reads mPinIndex when it runs, not when it is posted, so the increment that follows the
	 * post in updateTimerView selects the next pin.
	 */
	private Runnable mSetGPIOValue = new Runnable() {
		public void run() {
			setDigitalOutput(mPinIndex,
					PASS_VALUE[mPinIndex]);
		}
	};

	private boolean mContinue;
	private int mPinIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dio);

		logd("onCreate()");

		mOutput = (TextView)findViewById(R.id.dio_output);
		mTransmit = (TextView)findViewById(R.id.dio_transmit);
		mInput = (TextView)findViewById(R.id.dio_input);
		mReceive = (TextView)findViewById(R.id.dio_receive);
		mStatus = (TextView)findViewById(R.id.dio_status);
		mInput.setVisibility(View.GONE);
		mReceive.setVisibility(View.GONE);
		mStatus.setVisibility(View.GONE);
		mWholeView = (TextView)findViewById(R.id.whold_view);
		// Touches on the whole-screen view go through the activity's onTouchEvent, so they follow
		// the same running/finished rule as the rest of the screen.
		mWholeView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				return onTouchEvent(event);
			}
		});
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		progressBar.setMax(MAX_TEST_LENGTH);

		mListView = (ListView)findViewById(R.id.listview);
		mAdapterView = new AdapterView(DOTest.this);
		mListView.setAdapter(mAdapterView);
		// Rows only show pin numbers and written values, so the list does not take input.
		mListView.setEnabled(false);
		mContinue = true;
	}

	/**
	 * While a run is active the event is reported unhandled (false); once it has ended, any touch
	 * calls queryTestResult and returns true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bRet = false;
		if (! isStartTesting) {
			queryTestResult();
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Each resume restarts from the first step: both counters return to zero and the four pins are
	 * driven low before the first write is posted.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		logd("onResume()");
		mTestPhase = 0;
		mPinIndex = 0;
		resetDigitalOutput();
		startTest();
	}

	/**
	 * Passing null drops every pending runnable and message on this handler, so no step fires
	 * after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Posts the first pin write at 500 ms and the first tick at 1500 ms; the phase becomes 1 here,
	 * so the first tick shows progress 1 of 8.
	 */
	protected boolean startTest() {
		isStartTesting = true;
		mHandler.postDelayed(mSetGPIOValue, 500L);
		mHandler.postDelayed(mUpdateTimer, TIME_TEST_EACH_PIN);
		mTestPhase++;
		return true;
	}

	/**
	 * Trace: the tick at phase 7 posts the write for index 7 and moves the phase to 8; the next
	 * tick sets progress to 8, fails the check, clears isStartTesting and calls queryTestResult.
	 */
	private void updateTimerView() {
		progressBar.setProgress(mTestPhase);
		if (mTestPhase < MAX_TEST_LENGTH) {
			mHandler.postDelayed(mSetGPIOValue, 1000L);
			mHandler.postDelayed(mUpdateTimer, TIME_TEST_EACH_PIN);
			mTestPhase++;
			mPinIndex++;
		} else {
			isStartTesting = false;
			queryTestResult();
		}
	}

	private void resetDigitalOutput(){
		// Only the first half of the table is looped over, because it already holds all four
		// distinct pins.
		for(int i=0;i<(TEST_DIO_PINS/2);i++) {
			mGPIOMgr.setModed(mDoPins[i], 0);
			mGPIOMgr.setDIO(mDoPins[i], 0);
		}
	}

	private void setDigitalOutput(int pin, int state){
		// Values other than 0 or 1, and indexes outside 0..7, are ignored: nothing is written and
		// the row is left as it was.
		if((state==0 || state==1) && ((pin>=0) && (pin< TEST_DIO_PINS))) {
			mGPIOMgr.setModed(mDoPins[pin], 0);
			mGPIOMgr.setDIO(mDoPins[pin], state);
			// A row below the edge of a small screen has no view, so its value is not shown.
			View row = mListView.getChildAt(pin);
			if (row != null) {
				final TextView pass = (TextView)row.findViewById(R.id.pass_value);
				pass.setText(String.valueOf(state));
			}
		}
	}

	/**
	 * Cancels both pending runnables and drives the pins low, so a run cut short leaves no output
	 * high; onResume starts over from step 0.
	 */
	protected void onPause(){
		super.onPause();
		logd("onPause()");
		resetDigitalOutput();
		mHandler.removeCallbacks(mUpdateTimer);
		mHandler.removeCallbacks(mSetGPIOValue);
		if (mContinue) {
			mContinue = false;
		}
	}

	/**
	 * Supplies one row per table index, labelled with its GPIO number; the value column is filled
	 * later by setDigitalOutput, not here.
	 */
	private class AdapterView extends BaseAdapter {
		private LayoutInflater mInflater;

		public AdapterView(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return TEST_DIO_PINS;
		}

		/**
		 * Rows are addressed only by position, so no item object and no distinct id are supplied.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views and their holder are created only when no recycled view is passed;
			// otherwise the holder stored in the tag is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dio_adapter, parent, false);
				holder = new ViewHolder();
				holder.mOutput = (TextView)convertView.findViewById(R.id.output);
				holder.mPass = (TextView)convertView.findViewById(R.id.pass_value);
				holder.mInput = (TextView)convertView.findViewById(R.id.input);
				holder.mReceive = (TextView)convertView.findViewById(R.id.receive_value);
				holder.mStatus = (TextView)convertView.findViewById(R.id.status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// The label is str_dio formatted with the GPIO number, so rows 0 and 4 show the same
			// pin.
			holder.mOutput.setText(String.format(getString(R.string.str_dio), mDoPins[position]));
			holder.mInput.setVisibility(View.GONE);
			holder.mReceive.setVisibility(View.GONE);
			holder.mStatus.setVisibility(View.GONE);

			return convertView;
		}

		class ViewHolder {
			TextView mOutput;
			TextView mInput;
			TextView mReceive;
			TextView mPass;
			TextView mStatus;
		}		
	}
}
