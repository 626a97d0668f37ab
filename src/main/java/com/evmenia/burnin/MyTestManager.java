/*
 * Drives a burn-in run over a caller-supplied set of test objects and decides each item's final
 * pass/fail. startTest resets every selected item and spawns TestThread, which repeats rounds over
 * the list in index order until it is interrupted or the activity stops running. Each item's
 * startTest blocks the thread, and the outcome is logged to a per-run file and pushed to the
 * registered UpdateStatusListener. When the loop ends, the thread writes the total time, applies
 * the failure allowance to every item that ran, notifies the activity and clears mTestThread. It
 * also deletes the log if the run lasted under a minute.
 */
package com.evmenia.burnin;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.evmenia.burnin.manager.BurnInActivity;
import com.evmenia.burnin.manager.FileLogRecord;
import com.evmenia.burnin.manager.TestObject;
import com.evmenia.tp08a53.Logs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyTestManager {
	private static final String TAG = MyTestManager.class.getSimpleName();

	/**
	 * One minute in milliseconds; runs shorter than this lose their log file when the thread
	 * finishes.
	 */
	private final static int TEST_TOTAL_TIME = 1 * 60 * 1000;


	public interface UpdateStatusListener {
		void onStartMediaTest(int cmd);
		void onUpdateTestStatus(TestItem item);
		void onStopMediaTest(int cmd);
		void onUpdateNFCService(Message msg);
		void onStopTest();
	}

	private BurnInActivity mActivity;
	private FileLogRecord mLog;
	private UpdateStatusListener mListener;

	/**
	 * Must be set through setSelectedTestList before startTest, or initTestInfo refuses to start;
	 * the test thread reads it without taking a lock.
	 */
	private SparseArray<TestObject> mSelectedList = null;
	private TestThread mTestThread = null;

	// count total running times
	private int mRunCounter = 0;
	private SimpleDateFormat mLogDate;

	/**
	 * Held by the test thread for its entire run, so two runs cannot overlap inside this block
	 * even if a second thread were started before mTestThread is cleared.
	 */
	private Object mTestSemaphore = new Object();

	private long startTestTime = 0;
	private long elapsedTestTime = 0;


	public MyTestManager(BurnInActivity activity) {
		mActivity = activity;
		mRunCounter = 0;
		mLogDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	}

	/**
	 * Only spawns a thread when none is alive and initTestInfo succeeded, so calling it again
	 * during a run does nothing; the check and assignment share BurnInActivity.mLock with the
	 * thread's own reset of mTestThread.
	 */
	public void startTest() {
		synchronized (BurnInActivity.mLock) {
			if (null == mTestThread) {
				boolean result = initTestInfo();
				if (result) {
					mTestThread = new TestThread();
					mTestThread.start();
				}
			}
		}
	}

	/**
	 * Interruption is cooperative: the loop sees it at the start of the next round, or
	 * Thread.sleep throws and the catch ends the run, so an item already inside startTest finishes
	 * first.
	 */
	public void terminateTestThread() {
		synchronized (BurnInActivity.mLock) {
			if (mTestThread != null) {
				mTestThread.interrupt();
			}
		}
	}

	/**
	 * Returns false and changes no item when the list is null. Otherwise each item becomes idle
	 * and unselected, with counters zeroed, and mRunCounter restarts at 0.
	 * saveTestResult(TEST_IDLE) changes no counter, so the separate resetCounterData call is what
	 * clears them.
	 */
	public boolean initTestInfo() {
		boolean result = false;
		mRunCounter = 0;
		if (null != mSelectedList) {
			final int testCount = mSelectedList.size();
			for (int i = 0; i < testCount; i++) {
				final TestObject itemObj = mSelectedList.valueAt(i);
				itemObj.setItemSelected(false);
				final TestItem testItem = itemObj.getTestItem();
				testItem.setTestStatus(TestItem.TestStatus.STATUS_IDLE);

				// reset test result
				testItem.saveTestResult(TestItem.TestResult.TEST_IDLE);
				// reset pass, fail counter for each test item
				testItem.resetCounterData();
			}
			result = true;
		}
		else {
			Logs.wtf(TAG, "mSelectedList is null");
		}

		return result;
	}

	/**
	 * Requires a non-null mSelectedList.
	 */
	private void setInterruptStatus() {
		final int testCount = mSelectedList.size();
		for (int i = 0; i < testCount; i++) {
			final TestObject itemObj = mSelectedList.valueAt(i);
			final TestItem testItem = itemObj.getTestItem();
			testItem.setTestStatus(TestItem.TestStatus.STATUS_INTERRUPTED);
		}
	}

	/**
	 * Items still TEST_IDLE never ran this session and keep their status; the allowance is based
	 * on the total number of rounds, not on each item's own run count.
	 */
	private void showTestResult() {
		final int totalRuns = getRunCounter();
		final int testCount = mSelectedList.size();
		for (int i = 0; i < testCount; i++) {
			final TestObject itemObj = mSelectedList.valueAt(i);
			final TestItem testItem = itemObj.getTestItem();

			if (testItem.getTestResult() != TestItem.TestResult.TEST_IDLE) {
				int failCount = itemObj.getTestItem().getFailCounter();

				// allowed failures: 1% of all runs plus 3
				int maxFailCount = Math.round((float)1/(float)100 * totalRuns) + 3;
				// With 50 rounds the allowance is round(0.5)+3 = 4 failures. With 3 rounds it is
				// 0+3 = 3, which is not below 3, so it drops to 0 and a single failure gives
				// FINAL_FAIL.
				if (maxFailCount >= totalRuns) {
					maxFailCount = 0;
				}

				final TestItem.TestStatus testFinalStatus;
				if (failCount > maxFailCount) {
					//set test final result
					testFinalStatus = TestItem.TestStatus.STATUS_FINAL_FAIL;
				} else {
					testFinalStatus = TestItem.TestStatus.STATUS_FINAL_PASS;
				}
				testItem.setTestStatus(testFinalStatus);
			}
		}
	}

	/********* Get Information API ********/
	public SparseArray<TestObject> getSelectedList() {
		return mSelectedList;
	}

	/**
	 * For 3725000 ms: 3725 s gives hours 1, seconds 5 and minutes (3725-3600-5)/60 = 2, so the
	 * result is "Time:01:02:05".
	 */
	private String showTotalTime(long totalTime) {
		final long nTotalTime = totalTime / 1000;
		final long nHour = nTotalTime / 3600;
		final long nSec = nTotalTime % 60;
		final long nMin = (nTotalTime - (nHour * 3600) - nSec) / 60;

		return String.format(Locale.getDefault(), "Time:%02d:%02d:%02d", nHour, nMin, nSec);
	}

	public void registerUpdateStatus(UpdateStatusListener lis) {
		this.mListener = lis;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		mActivity.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		mActivity.unregisterReceiver(receiver);
	}

	public String getSystemTime() {
		return mLogDate.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * Does nothing until the test thread has created mLog; isLine picks writeLine over write, and
	 * each entry is prefixed with the formatted current time.
	 */
	public void writeTestItmeLog(String message, boolean isLine) {
		if (mLog != null) {
			if (isLine) {
				mLog.writeLine(getSystemTime() + " ---> " + message);
			}
			else {
				mLog.write(getSystemTime() + " ---> " + message);
			}
		}
	}

	public String getLogFileName() {
		return mActivity.getBoardModelName() + "_" + FileLogRecord.getTimeStamp() + ".log";
	}

	public BurnInActivity getMainActivity() {
		return mActivity;
	}

	public void setSelectedTestList(SparseArray<TestObject> list) {
		mSelectedList = list;
	}

	public int getRunCounter() {
		return mRunCounter;
	}

	/********* Inter communication with Main-Activity ********/
	public void startMediaTest(int cmd) {
		if (mListener != null) {
			this.mListener.onStartMediaTest(cmd);
		}
	}

	public void stopMediaTest(int cmd) {
		if (mListener != null) {
			this.mListener.onStopMediaTest(cmd);
		}
	}

	/**
	 * A null listener just drops the update; the thread also calls this with a null item, so
	 * listeners must accept null.
	 */
	private void updateUI(TestItem item) {
		if (mListener != null) {
			this.mListener.onUpdateTestStatus(item);
		}
	}

	public void updateNFCService(Message msg){
		if (mListener != null) {
			this.mListener.onUpdateNFCService(msg);
		}
	}

	/********* Private Inner Class ********/
	private class TestThread extends Thread {

		@Override
		public void run() {
			logd("Entering Main test thread.");
			synchronized(mTestSemaphore) {
				startTestTime = SystemClock.uptimeMillis();
				elapsedTestTime = 0;

				// A fresh log file is created every time a thread starts, named from the board
				// model and a timestamp.
				mLog = new FileLogRecord(getLogFileName());
				writeTestItmeLog("START Time: " + FileLogRecord.getDefaultDateFormat(), true);

				try {
					while(!isInterrupted()) {
						mRunCounter += 1;
						// Null item here signals a new round, when mRunCounter has just changed,
						// rather than an item update.
						updateUI(null);

						writeTestItmeLog("***** Run#: " + mRunCounter + " *****", true);
						logd("Run#: " + mRunCounter);

						// size() is read on every pass, so the list object is re-queried each step
						// rather than cached.
						for (int i = 0; i < mSelectedList.size() ; i++) {
							TestObject itemObj = mSelectedList.valueAt(i);

							//Set item is selected
							itemObj.setItemSelected(true);

							TestItem testItem = itemObj.getTestItem();
							testItem.setTestStatus(TestItem.TestStatus.STATUS_TESTING);
							testItem.setItemNo(i);
							updateUI(testItem);

							//######################################################################
							writeTestItmeLog("---------- " + testItem.getTestName() + "---------- ", true);
							writeTestItmeLog("Running test name : " + testItem.getTestName(), true);
							// Blocks until the item finishes; its return value is the ratio-based
							// result and is ignored here, while getTestResult below gives only
							// this round's outcome.
							testItem.startTest();
							String finalResult = testItem.getTestResult().getResult();
							String passFailCount = testItem.getTestProgress(testItem.getPassCounter(), testItem.getFailCounter());
							writeTestItmeLog("---------- " + testItem.getTestName() + "---------- " + finalResult + "-" + passFailCount, true);
							writeTestItmeLog("\n", false);

							//######################################################################
							if (!mActivity.isStartRunning()) {
								Logs.d("Burn-" + testItem.getTestName(), "interrupt()...");
								break;
							}

							updateUI(testItem);
							Logs.d(TAG, testItem.getTestName() + " Test Result : " + testItem.getTestResult());

							// A 5 s pause between items; an interrupt arriving during the pause
							// surfaces here as InterruptedException.
							Thread.sleep(5 * 1000);

							//Clear
							itemObj.setItemSelected(false);

							System.gc();
						}

						if (!mActivity.isStartRunning()) {
							logd("While interrupt()...");
							break;
						}
					}
				} catch (InterruptedException ex) {
					Log.w(TAG, "Main thread Interrupted...");
				} catch (Exception e) {
					Logs.e(TAG, "Main thread Exception...", e);
				} finally {
					// Runs on every exit path, including exceptions, so the stop and total-time
					// lines are written before the file is closed.
					if (mLog != null) {
						long endTime = SystemClock.uptimeMillis();
						long timeGap = endTime - startTestTime;
						String totalTestTime = showTotalTime(timeGap);
						writeTestItmeLog("STOP Time: " + FileLogRecord.getDefaultDateFormat(), true);
						writeTestItmeLog("TOTAL Time: " + totalTestTime, true);
						logd("totalTestTime : " + totalTestTime);

						mLog.close();
					}
				}

				// Final verdicts are computed after the log is closed, so they are not written
				// into the file.
				showTestResult();
				mActivity.sendHandlerEmptyMessage(BurnInActivity.UPDATE_TEST_FINALLY);

				// Lets startTest create a new thread. Set under BurnInActivity.mLock, as startTest
				// and terminateTestThread read it.
				synchronized (BurnInActivity.mLock) {
					mTestThread = null;
				}
				// Measured from the same start as the logged total, and compared against the
				// one-minute minimum below.
				elapsedTestTime = (SystemClock.uptimeMillis() - startTestTime);
				// getLogFilePath is null when the log folder could not be created, and no file was
				// written then.
				if (elapsedTestTime < TEST_TOTAL_TIME && mLog.getLogFilePath() != null) {
					//Delete log file
					File testLogFile = new File(mLog.getLogFilePath());
					if (testLogFile.exists()) {
						logd("Less test time \"" + TEST_TOTAL_TIME/60000 + " mins\", deleted Log File.");
						testLogFile.delete();
					}
				}
			}
			logd("Leaving Main test thread.");
			logd("mActivity.isDestroyed() : " + mActivity.isDestroyed());

			mActivity.isDestroyed();
		}
	}

	private void logd(String msg) {
		Logs.d(TAG, msg);
	}
}
