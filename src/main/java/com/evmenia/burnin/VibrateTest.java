/*
 * Checks the device's vibrator by playing one short pattern and waiting for it to end. onStart
 * obtains the system vibrator and fails when there is none. onRunTest plays the pattern and waits
 * its full length on mTestingSemaphore, while onStop cancels the vibration and drops the reference
 * before the base teardown.
 */
package com.evmenia.burnin;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.evmenia.tp08a53.Logs;

public class VibrateTest extends TestItem {
	private static final String TAG = "BurnInTest-VibrateTest";

	private int TIME_CHANGES_ON = 300;
	private int TIME_CHANGES_OFF = 500;

	private Vibrator mVibService = null;



	public VibrateTest(String name, int timeout) {
		super(name, timeout);
	}

	@Override
	protected boolean onStart() {
		//cat log
		Logs.d(TAG, "onStart()");
		mVibService = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		boolean ok = (mVibService != null) ? true : false;

		if (!ok) {
			//cat log
			writeLogMessage("No vibrator service.");
			ok = false;
		}

		return ok;
	}

	@Override
	protected void onStop() {
		Logs.d(TAG, "onStop()");
		synchronized (mTestingSemaphore) {
			// The service reference is cleared here, so every run's onStart fetches it again.
			if (null != mVibService) {
				mVibService.cancel();
				mVibService = null;
			}
		}
		super.onStop();
	}

	@Override
	protected TestResult onRunTest() {
		Logs.d(TAG, "onRunTest()");
		synchronized (mTestingSemaphore){
			try {
				if (null != mVibService) {
					//cat log
					writeLogMessage("Start vibrate.");
					// The pattern pauses 500 ms and then vibrates 300 ms; a repeat index of -1
					// plays it once.
					long[] pattern = {TIME_CHANGES_OFF, TIME_CHANGES_ON};
					mVibService.vibrate(pattern, -1);
					// Waits the pattern's full 800 ms, releasing the monitor; the attempt passes
					// unless this wait is interrupted.
					mTestingSemaphore.wait(TIME_CHANGES_OFF + TIME_CHANGES_ON);
					//cat log
					writeLogMessage("Stop vibrate.");
					mTestResult = TestResult.TEST_PASS;
				}
				else {
					mTestResult = TestResult.TEST_FAIL;
				}
			} catch (InterruptedException e) {
				mTestResult = TestResult.TEST_FAIL;
				Log.w(TAG, "InterruptedException onRunTest()");
				writeLogMessage("Waiting vibrate is Interrupted.");
			}
		}
		Logs.d(TAG, "Leaving onRunTest");
		return mTestResult;
	}

}
