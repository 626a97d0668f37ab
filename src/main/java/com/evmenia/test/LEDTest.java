/*
 * Lights a red, a green and a blue LED in turn so the operator can check each one. onResume sets
 * mEnableTest and calls startTest, which turns all three LEDs off and starts a Handler chain that
 * runs updateTimerView every two seconds. Each step lights the next LED at full level, schedules
 * turnOffLED one second later and advances the progress bar. After the third step queryTestResult
 * is called. onPause clears the flag and removes both pending runnables.
 */
package com.evmenia.test;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.evmenia.tp08a53.R;

/**
 * Test the 3 leds support
 */
public class LEDTest extends TestActivity {

	private static final String TAG = LEDTest.class.getSimpleName();

	private ProgressBar progressBar;

	private static final int	TEST_LED_PINS		= 3;

	private static final int	TIME_TEST_EACH_PIN  = 2000;  // 2 sec.

	/**
	 * mTestPhase counts the LEDs lit so far, so the LED for step n is LEDS[n - 1].
	 */
	private int mError, mTestPhase;

	private boolean mEnableTest;

	private SmartLed mLib = null;

	/**
	 * The index order here sets the order in which the LEDs are lit.
	 */
	private static final int[] LEDS = {
		SmartLed.MODE_FLAG_RED,
		SmartLed.MODE_FLAG_GREEN,
		SmartLed.MODE_FLAG_BLUE,
	};


	private Handler mHandler = new Handler();

	private Runnable mUpdateTimer = new Runnable()
	{
		public void run()
		{
			updateTimerView();
		}
	};

	private Runnable mTurnOffLED = new Runnable()
	{
		public void run()
		{
			turnOffLED();
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets content to main view.
		setContentView(R.layout.led);
		

		mLib = new SmartLed(); 
		
		// MAX_CTRL_LEVEL is the same level used below to light each test LED.
		mLib.setLedColor(SmartLed.MODE_FLAG_BRIGHTNESS, SmartLed.MAX_CTRL_LEVEL);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		progressBar.setMax(TEST_LED_PINS);
	}
	
	protected boolean startTest() {

		mError = 0;
		mTestPhase = 0;
		progressBar.setProgress(mTestPhase);

		// turn off all LEDs
		for (int i = 0; i < TEST_LED_PINS; i++)
			setLed(i, 0);

		// light up the LEDs one by one
		mHandler.postDelayed(mUpdateTimer, TIME_TEST_EACH_PIN);

		return true;
	}

	private void setLed(int id, int color)
	{
		logd("setLed : " + id + ", value : " + color);

		if (id <= TEST_LED_PINS)
			mLib.setLedColor(LEDS[id], color);
	}

	private void turnOffLED()
	{
		// Runs one second after its LED was lit, before the next step at two seconds, so
		// mTestPhase still points at that LED.
		setLed(mTestPhase-1, 0);
	}

	private void updateTimerView() {

		// When the flag is false the step does nothing and posts no further step, which ends the
		// chain.
		if (mEnableTest) { 
			mTestPhase++;
			progressBar.setProgress(mTestPhase);

			setLed(mTestPhase-1, SmartLed.MAX_CTRL_LEVEL);

			// Half the step time: 2000 >> 1 is 1000 ms, so each LED is on for one second and then
			// off for one second.
			mHandler.postDelayed(mTurnOffLED, (TIME_TEST_EACH_PIN>>1));

			if (mTestPhase < TEST_LED_PINS) {
				mHandler.postDelayed(mUpdateTimer, TIME_TEST_EACH_PIN);
			} else {
				queryTestResult();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		logd("onResume()");

		mEnableTest = true;
		startTest();
	}

	@Override
	protected void onPause() {
		super.onPause();
		logd("onPause()");
		
		mEnableTest = false;
		mHandler.removeCallbacks(mUpdateTimer);
		
		mHandler.removeCallbacks(mTurnOffLED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
