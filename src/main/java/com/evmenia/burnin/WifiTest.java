/*
 * Runs one Wi-Fi burn-in round in three calls. onStart gets the WifiManager, resets the round to
 * FAIL and registers a state receiver. onRunTest then holds mTestingSemaphore, asks for Wi-Fi to
 * be enabled and polls in timed waits until a scan returns access points, the enable deadline
 * passes or MAX_SCANTIME runs out. onStop clears isRunning, wakes the waiting thread, switches
 * Wi-Fi off and unregisters the receiver. The receiver, onRunTest and scanWifiResult share
 * mTestResult and isUnknownState under the semaphore, so an unknown-state broadcast sets FAIL and
 * keeps later scans from setting PASS.
 */
package com.evmenia.burnin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/**
 * Burn-in item that switches Wi-Fi on, starts a scan and passes once a scan returns at least one
 * access point. It fails if Wi-Fi reports an unknown state, has not reached enabled within
 * SWITCH_WIFI_STATE_TIME or no scan in MAX_SCANTIME returns an access point.
 */
public class WifiTest extends TestItem {

    private static final String TAG = WifiTest.class.getSimpleName();

    /**
     * Milliseconds without reaching ENABLED before the round fails. It is tested only once per
     * loop pass, after the one-second wait, so the real cutoff is the first pass that reads more
     * than 5000 ms.
     */
    private static final int SWITCH_WIFI_STATE_TIME = 5000;
    /**
     * Bound in milliseconds on the scan loop, measured with uptimeMillis from the loop's start.
     */
    private static final int MAX_SCANTIME = 60 * 1000;

    private WifiManager mWifiMgr = null;
    /**
     * Set true in onStart and false in onStop. onRunTest rechecks it after every wait because
     * onStop may have set mWifiMgr to null meanwhile.
     */
    private boolean isRunning    = false;
    /**
     * Set by the receiver and reset each round in onStart. While it is set, scanWifiResult cannot
     * set PASS.
     */
    private boolean isUnknownState = false;

    public WifiTest(String name, int timeout) {
		super(name, timeout);
	}

    /**
     * Only UNKNOWN affects the result. DISABLING and DISABLED fall through without a log line.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            logd("onReceive() action : " + action);

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra defaults to UNKNOWN, so such an intent also fails the round.
                int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wifi_state == WifiManager.WIFI_STATE_UNKNOWN) {
                    writeLogMessage("Wi-Fi is in an unknown state.");
                    synchronized (mTestingSemaphore) {
                        isUnknownState = true;
                        mTestResult = TestResult.TEST_FAIL;
                    }
                } else if (wifi_state == WifiManager.WIFI_STATE_ENABLING) {
                    writeLogMessage("Wi-Fi is currently being enabled.");
                } else if (wifi_state == WifiManager.WIFI_STATE_ENABLED) {
                    writeLogMessage("Wi-Fi is enabled.");
                }
            }
        }
    };

    /**
     * A non-empty list sets PASS, unless Wi-Fi reported an unknown state in this round, and an empty
     * list sets FAIL. A null list leaves mTestResult unchanged (FAIL from onStart, or the PASS of an
     * earlier scan in this round).
     */
    private void scanWifiResult(List<ScanResult> scanResults) {
        if ( scanResults != null ) {
            int nListCount = scanResults.size();
            if (scanResults.isEmpty() || ( nListCount == 0 ))  {
                mTestResult = TestResult.TEST_FAIL;
                writeLogMessage("Get Scan Wifi result empty.");
            } else {
                synchronized (mTestingSemaphore) {
                    // Only the first result is reported
                    for (ScanResult result : scanResults) {
                        logd("result : " + result);
                        writeLogMessage("Get Scan Wifi result : " + result.SSID);
                        break;
                    }
                    if (!isUnknownState)
                        mTestResult = TestResult.TEST_PASS;
                }
            }
        }
    }

    /**
     * Returns true when Wi-Fi is already on, and otherwise whether setWifiEnabled accepted the
     * request. Accepting it does not mean Wi-Fi is on yet, so onRunTest polls getWifiState
     * instead.
     */
    private boolean checkWifiDevice() {
        if (mWifiMgr.isWifiEnabled()) {
            return true;
        } else {
            return mWifiMgr.setWifiEnabled(true);
        }
    }

    @Override
    protected boolean onStart() {
        logd("onStart()");

        mWifiMgr = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
        // A null manager returns false before any state is reset or the receiver is registered.
        if (mWifiMgr == null) {
            return false;
        }

        isRunning = true;
        // A round whose scans all go without a result fails, not keeping the former round's.
        mTestResult = TestResult.TEST_FAIL;
        isUnknownState = false;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // onStop unregisters the receiver through the same mMyTestMgr.
        mMyTestMgr.registerReceiver(mReceiver, intentFilter);

        return true;
    }

    @Override
    protected TestResult onRunTest() {
        logd("onRunTest()");

        long waitTime;

        // The lock is held for the whole loop. Each wait releases it, so the receiver and onStop
        // can take it.
        synchronized (mTestingSemaphore) {
            checkWifiDevice();
            try {
                long StartTime = SystemClock.uptimeMillis();

                waitTime = 0;
                // If no wait ends early and calls take no time, each pass lasts about 8 s (1 + 3 +
                // 4), and pass k reads waitTime = 8k - 7 s. Passes 1 to 9 run, and pass 9 reads 65
                // s but still scans because the bound is tested only here, so the loop ends near
                // 72 s.
                while (waitTime < MAX_SCANTIME && isRunning) {

                    if (!isRunning)
                        break;

                    mTestingSemaphore.wait(1000);
                    // A stop during the wait has switched Wi-Fi off and cleared mWifiMgr.
                    if (!isRunning)
                        break;
                    // This is the elapsed time since the loop started, not a sum of the waits.
                    waitTime = SystemClock.uptimeMillis() - StartTime;
                    logd("onRunTest() waitTime : " + waitTime / 1000);

                    boolean isScanStarted = false;
                    // Below ENABLED the pass only polls again, until the else-if branch ends the
                    // round after 5 s.
                    if (mWifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        // Waits another 3 s after ENABLED is seen. isRunning is checked again
                        // afterwards because mWifiMgr may now be null.
                        mTestingSemaphore.wait(3000);
                        if (!isRunning)
                            break;
                        writeLogMessage("Wi-Fi is starting scan.");

                        // If startScan returns false, the 4 s wait still runs and the pass ends
                        // without reading results.
                        isScanStarted = mWifiMgr.startScan();
                        mTestingSemaphore.wait(4000);

                        if (isScanStarted && isRunning) {
                            List<ScanResult> scanResults = mWifiMgr.getScanResults();
                            scanWifiResult(scanResults);

                            // Null or empty lists keep looping. A non-empty list ends the loop
                            // with the PASS set by scanWifiResult, unless isUnknownState blocked
                            // it.
                            if (scanResults == null)
                                continue;
                            int nListCount = scanResults.size();
                            if (nListCount <= 0)
                                continue;
                            logd("DONE!!");
                            writeLogMessage("Scan Wifi DONE!!");
                            break;
                        }
                    } else if (waitTime > SWITCH_WIFI_STATE_TIME) {
                        // Ends the round as FAIL with a wtf log entry.
                        mTestResult = TestResult.TEST_FAIL;
                        Log.wtf(TAG, "Wifi cannot switch to enabled state!");
                        writeLogMessage("Wifi cannot switch to enabled state!");

                        break;
                    }
                }
                // Logged on every exit from the loop, but not on an interrupt.
                writeLogMessage("Stop Wifi scan.");
            } catch (InterruptedException e) {
                Log.w(TAG, "InterruptedException onRunTest().");
                writeLogMessage("Waiting scan Wifi interrupted.");
            }
        }

        return mTestResult;
    }

    @Override
    protected void onStop() {
        super.onStop();
        logd("onStop()");

        synchronized (mTestingSemaphore) {
            // notify wakes the waiting onRunTest, but it can only resume once this block releases
            // the lock, about 8 s later. By then mWifiMgr is null, which is why onRunTest checks
            // isRunning after each wait.
            isRunning = false;
            mTestingSemaphore.notify();    // If waiting,cancel it.

            try {
                // Thread.sleep keeps the monitor, so onRunTest and the receiver stay blocked
                // through both sleeps.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
            }

            if (mWifiMgr != null) {
                mWifiMgr.setWifiEnabled(false);
                mWifiMgr = null;
            }

            mMyTestMgr.unregisterReceiver(mReceiver);

            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
            }
        }
    }
}
