/*
 * Base for a single burn-in test, with a fixed lifecycle: onStart prepares the hardware, then
 * onRunTest performs one attempt under mTestingSemaphore, and onStop tears down and marks the item
 * TESTED. startTest drives these steps and arms a Handler timer that calls onStop if the attempt
 * runs past its timeout plus one second. Each attempt's PASS or FAIL updates running counters,
 * from which a ratio-based overall result is derived. The item reports through MyTestManager,
 * which supplies the log writer and the activity check used when stopping.
 */
package com.evmenia.burnin;

import android.os.Handler;
import android.os.SystemClock;

import com.evmenia.burnin.manager.BurnInActivity;
import com.evmenia.tp08a53.Logs;

import java.util.Locale;

public abstract class TestItem {
	// pass ratio (%) for the final test result
	private static final int SUCCESS_RATIO = 90;
	
	/**
	 * Status shown for the item, each constant with a numeric key and display text; MyTestManager
	 * moves items through IDLE, TESTING and the FINAL states.
	 */
	public enum TestStatus {
		STATUS_IDLE(0, "Waiting..."),
		STATUS_TESTING(1, "Testing..."),
		STATUS_TESTED(2, "Tested"),
		STATUS_INTERRUPTED(3, "Interrupted..."),
		STATUS_FINAL_PASS(4, "Result : PASS"),
		STATUS_FINAL_FAIL(5, "Result : FAIL")
		;

		private int key;
		private String status;

		private TestStatus(int key, String status) {
			this.key = key;
			this.status = status;
		}

		public int getKey() {
			return key;
		}

		public String getStatus() {
			return status;
		}
	};

	/**
	 * Outcome of one attempt; getResult text is written into the manager's log, and TEST_IDLE's is
	 * empty.
	 */
	public enum TestResult {
		TEST_IDLE(0, ""),
		TEST_PASS(1, "Test PASS"),
		TEST_FAIL(2, "Test FAIL"),
		TEST_UNKNOWN(3, "User DEFINE"),
		TEST_TIMEOUT(4, "Test Timeout"),
		TEST_SKIP(5, "Test Skip")
		;

		private int key;
		private String result;

		private TestResult(int key, String result) {
			this.key = key;
			this.result = result;
		}

		public int getKey() {
			return key;
		}

		public String getResult() {
			return result;
		}
	};

	protected boolean mContinueTest;
	protected MyTestManager mMyTestMgr;
	protected BurnInActivity mActivity;
	protected String mTestName;
	protected TestResult mTestResult;
	protected TestStatus mTestStatus;
	protected long mStartTime;
	protected Object mTestingSemaphore = new Object();
	private int mTimeout;

	/**
	 * Created when the item is constructed, so the timer runs on that thread's looper, not on the
	 * test thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Calls onStop from the handler thread when an attempt overruns; subclasses must tolerate
	 * onStop running while onRunTest still holds or waits on mTestingSemaphore.
	 */
	private Runnable mTimer = new Runnable() {
		@Override
		public void run() {
			//cat log
			Logs.d(getTestName(), "Time out start auto stop");
			onStop();
		}
	};

	protected int mPassCounter;
	protected int mFailCounter;
	
	private int mItemNo = -1;

	public TestItem(String testName, int timeout) {
		mTestName = testName;
		mTestResult = TestResult.TEST_IDLE;
		mTestStatus = TestStatus.STATUS_IDLE;
		mTimeout = timeout;
		
		mPassCounter = 0;
		mFailCounter = 0;

		mItemNo = -1;
	}

	public void setTestManager(MyTestManager testManager) {
		mMyTestMgr = testManager;
	}

	public void setActivity(BurnInActivity a) {
		mActivity = a;
	}

	public TestItem(BurnInActivity a, String testName, int timeout){
		this(testName, timeout);
		mActivity = a;
	}

	public String getTestName() {
		return mTestName;
	}

	private void doTestTimer() {
		Logs.d(getTestName(), "doTestTimer() mTimeout : " + mTimeout);
		// Fires one second after the item's own timeout, the same threshold isTimeout uses.
		mHandler.postDelayed(mTimer, mTimeout + 1 * 1000);
	}

	private void stopTestTimer() {
		Logs.d(getTestName(), "stopTestTimer() mTimeout : " + mTimeout);
		mHandler.removeCallbacks(mTimer);
	}

	public void resetCounterData() {
		mPassCounter = 0;
		mFailCounter = 0;
	}

	// PASS when the pass ratio reaches SUCCESS_RATIO, UNKNOWN when nothing counted yet
	private TestResult getFinalTestResult() {
		final int totalRuns = getTotalRuns();
		if (totalRuns == 0 || mTestResult == TestResult.TEST_UNKNOWN) {
			return TestResult.TEST_UNKNOWN;
		}
		// Nine passes and one fail give 900/10 = 90, a pass; eight passes and one fail give 800/9
		// = 88, a fail. Integer division rounds down.
		if (getPassCounter() * 100 / totalRuns >= SUCCESS_RATIO) {
			return TestResult.TEST_PASS;
		}
		else {
			return TestResult.TEST_FAIL;
		}
	}

	/**
	 * Only PASS and FAIL are counted; other results replace mTestResult without touching the
	 * counters.
	 */
	public void saveTestResult(TestResult result) {
		mTestResult = result;
		if (result == TestResult.TEST_PASS) {
			mPassCounter++;
		} else if (result == TestResult.TEST_FAIL) {
			mFailCounter++;
		}
	}

	public TestResult getTestResult() {
		return mTestResult;
	}
	
	protected void setTestStatus(TestStatus status) {
		mTestStatus = status;
	}

	public TestStatus getTestStatus() {
		return mTestStatus;
	}

	public int getPassCounter() {
		return mPassCounter;
	}

	public int getFailCounter() {
		return mFailCounter;
	}

	public int getTotalRuns() {
		return mPassCounter+mFailCounter;
	}
	
	public int getItemNo() {
		return mItemNo;
	}

	protected void setItemNo(int itemNo) {
		mItemNo = itemNo;
	}

	public TestResult startTest() {
		//cat log
		Logs.d(getTestName(), "Entering startTest...");
		boolean ok = false;

		// Cleared again by terminateTest, which every onStop reaches through the base
		// implementation.
		mContinueTest = true;

		ok = onStart();
		//cat log
		Logs.d(getTestName(), "ok : " + ok);
		if (ok) {
			mStartTime=SystemClock.uptimeMillis();
			// The timer is armed while holding the monitor, so an early timer callback that locks
			// the same object waits until onRunTest waits or returns.
			synchronized (mTestingSemaphore) {
				doTestTimer();
				mTestResult = onRunTest();
			}

			// An overrun means the timer has already called onStop, so it is not called again; the
			// attempt is recorded as FAIL whatever onRunTest returned.
			if (isTimeout()) {
				mTestResult = TestResult.TEST_FAIL;
				Logs.d(getTestName(), " Time out (" + mTimeout + " ms)");
				writeLogMessage(getTestName() + " Time out (" + mTimeout + " ms)");
			} else {
				onStop();
			}
		} else {
			// A failed onStart still gets onStop, so subclasses can release whatever was partly
			// opened.
			mTestResult = TestResult.TEST_FAIL;
			onStop();
		}

		synchronized (mTestingSemaphore) {
			// Removing the timer after every attempt keeps a pending callback from stopping the
			// next attempt.
			stopTestTimer();

			saveTestResult(mTestResult);
		}
		//cat log
		Logs.d(getTestName(), "Leaving startTest...");

		// The caller gets the cumulative ratio result, while getTestResult keeps just this
		// attempt's outcome.
		return getFinalTestResult();
	}

	protected void terminateTest() {
		Logs.d("Burn-" + getTestName(), "Entering terminateTest...");

		// stop the main test thread only when the activity is no longer running
		if (!mMyTestMgr.getMainActivity().isStartRunning()) {
			// Asks the manager to interrupt its thread; the interrupt takes effect at the thread's
			// next round or pause.
			mMyTestMgr.terminateTestThread();
		}

		mContinueTest = false;
		System.gc();

		Logs.d("Burn-" + getTestName(), "Leaving terminateTest...");
	}

	protected String getString(int res) {
		return mMyTestMgr.getMainActivity().getString(res);
	}

	protected boolean onRestart() {
		return false;
	}

	abstract boolean onStart();

	abstract TestResult onRunTest();

	protected void onStop() {
		//cat log
		Logs.d("Burn-" + getTestName(), "Entering onStop...");
		terminateTest();
		mTestStatus = TestStatus.STATUS_TESTED;
		//cat log
		Logs.d("Burn-" + getTestName(), "Leaving onStop...");
	}

	/**
	 * Goes both to the debug log and, through the manager, to the current run's log file.
	 */
	protected void writeLogMessage(String message) {
		Logs.d("Burn-" + getTestName(), message);
		mMyTestMgr.writeTestItmeLog(message, true);
	}

	private boolean isTimeout() {
		boolean result = false;

		long timeGap = SystemClock.uptimeMillis() - mStartTime;
		// Measured against the timer's delay: before the timer is due it has not called onStop,
		// so startTest must.
		if (timeGap >= mTimeout + 1 * 1000) {
			//cat log, save interrupt message log
			Logs.d(getTestName(), getTestName() + " is Timeout : " + timeGap);
			writeLogMessage(getTestName() + " is Timeout : " + timeGap);
			result = true;
		}
		return result;
	}

	/**
	 * Get the test progress as "(pass/total)"
	 */
	public String getTestProgress(int pass, int fail) {
		// Three passes and one fail give "(3/4)".
		return String.format(Locale.getDefault(), "(%d/%d)", pass, pass + fail);
	}

	protected void logd(String msg) {
		Logs.d(getTestName(), msg);
	}

	public void loge(String msg) {
		Logs.e(getTestName(), msg);
	}

	public void loge(String msg, Exception e) {
		Logs.e(getTestName(), msg, e);
	}
}
