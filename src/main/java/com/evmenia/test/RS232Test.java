/*
 * Runs a serial loopback test that sends up to 128 bytes out of /dev/ttyS4 at 9600 baud and counts
 * how many come back. onResume opens the port, resets the counters, starts SendingThread and
 * schedules an overall timeout. The sender writes one byte, then waits on
 * mByteReceivedBackSemaphore until onReceived notifies it or BYTE_TIMEOUT runs out. The counters
 * and mValueToSend are shared by both sides and are changed only while that monitor is held.
 * updateTimerView, called by the sender or the timeout runnable, decides pass or fail.
 */
package com.evmenia.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import com.evmenia.hardware.Lib;
import com.evmenia.tp08a53.R;
import com.cyvator.serial.SerialLib;

/**
 * Serial port loopback test
 */
public class RS232Test extends TestActivity implements SerialLib.OnPortDataListener {

    private final static String TAG = RS232Test.class.getSimpleName();
    /**
     * The test is failed once 6000 ms have passed since the sender started.
     */
    public static final int TEST_TIME = 3 * 2 * 1000;      // 6 seconds
    public static final String TEST_DEVICE = "/dev/ttyS4";
    public static final int TEST_BAUDRATE = 9600;
    public static final int BYTE_TIMEOUT = 1000;   // 1000ms = 1 second
    public static final int TEST_SIZE = 128;
    /**
     * These are static, so they are shared between instances; onResume resets them before each
     * run.
     */
    private static byte mValueToSend = 0;
    private static final byte DUMMY_BYTE = -1;

    private final SerialLib mSerial = new SerialLib();

    /**
     * This is both the lock for the shared counters and the object the sender waits on and
     * onReceived notifies.
     */
    private final Object mByteReceivedBackSemaphore = new Object();
    private SendingThread mSendingThread = null;
    private static boolean mByteReceivedBack = false;

    private TextView mTextViewOutgoing;
    private TextView mTextViewIncoming;
    private TextView mTextViewLost;
    private TextView mTextViewCorrupted;


    private static int mIncoming = 0;
    private static int mOutgoing = 0;
    private static int mLost = 0;
    private static int mCorrupted = 0;

    private long mStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loopback);

        mTextViewOutgoing = (TextView) findViewById(R.id.TextViewOutgoingValue);
        mTextViewIncoming = (TextView) findViewById(R.id.TextViewIncomingValue);
        mTextViewLost = (TextView) findViewById(R.id.textViewLostValue);
        mTextViewCorrupted = (TextView) findViewById(R.id.textViewCorruptedValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The port mode is set on mGPIOMgr before the port is opened.
        mGPIOMgr.setSerialMode(Lib.MODE_RS232);

        mSerial.setPortDataListener(this);
        try {
            if (!mSerial.openDevice(TEST_DEVICE, TEST_BAUDRATE)) {
                String msg = "Couldn't open device:" + mSerial.getDeviceName() + "\n";
                logd("msg : " + msg);
                mLog.writeLine(msg);
                toastMsg(msg);
                onCancel();
                return;
            }

            // initialize testing conditions
            mByteReceivedBack = false;
            mValueToSend = 0;
            mIncoming = mOutgoing = mLost = mCorrupted = 0;

            if (mSerial != null) {
                mSendingThread = new SendingThread();
                mSendingThread.start();
            }
            mStartTime = SystemClock.uptimeMillis();
            // Main-thread timeout in case the sender never ends the test on its own.
            mHandler.postDelayed(mTimeoutHandler, TEST_TIME);
        } catch (Exception e) {
            loge("Exception : " + e.toString());
            mLog.writeLine(e.toString());
            onCancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The timeout is removed first, so a paused activity cannot pass or fail the test later.
        mHandler.removeCallbacks(mTimeoutHandler);
        try {
            if (mSendingThread != null) {
                mSendingThread.interrupt();
            }
            if (mSerial.isOpened()) {
                mSerial.closeDevice();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            mLog.writeLine(e.toString());
        }
    }

    /**
     * Each pass sends one byte and counts it once as incoming or lost, then updates the UI and
     * stops on a second loss or after TEST_SIZE sends. Any write failure or exception ends the
     * thread without a verdict.
     */
    private class SendingThread extends Thread {

        @Override
        public void run() {
            for (; ; ) {
                if (isInterrupted()) {
                    break;
                }

                synchronized (mByteReceivedBackSemaphore) {
                    mByteReceivedBack = false;
                    try {
                        if (mSerial == null) break;
                        // Before the first real byte, a dummy byte is sent and the thread waits
                        // 100 ms. onReceived drops an echo of it only when the echo arrives alone
                        // as a single byte.
                        if (mOutgoing == 0) {
                            if (!mSerial.write(DUMMY_BYTE)) break;
                            try {
                                mByteReceivedBackSemaphore.wait(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (mOutgoing < TEST_SIZE) {
                            if (!mSerial.write(mValueToSend)) break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                    mOutgoing++;
                    try {
                        // wait releases the monitor so onReceived can take it. Any notify wakes
                        // the thread, a corrupted echo included, and in that case
                        // mByteReceivedBack is still false, so the byte is counted as both
                        // corrupted and lost.
                        mByteReceivedBackSemaphore.wait(BYTE_TIMEOUT);
                        if (mByteReceivedBack) {
                            mIncoming++;  // count as one byte is received
                        } else {
                            mLost++;  // Timeout before this sending byte came in
                            logd("Lost:" + mLost + " times (Sent:" + mOutgoing + " bytes)");
                            mLog.writeLine("Lost:" + mLost + " times (Sent:" + mOutgoing + " bytes)");
                        }
                        // The counters are read on the UI thread, so their values there may
                        // already include later changes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTextViewOutgoing.setText(String.valueOf(mOutgoing));
                                mTextViewLost.setText(String.valueOf(mLost));
                                mTextViewIncoming.setText(String.valueOf(mIncoming));
                                mTextViewCorrupted.setText(String.valueOf(mCorrupted));
                            }
                        });
                        mByteReceivedBackSemaphore.wait(10);    // give the receiver a moment
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // mLost > 1 means the test stops at the second lost byte, so one loss is
                // tolerated. It still fails the pass check in updateTimerView.
                if (mLost > 1 || mOutgoing == TEST_SIZE) {
                    // terminate the test if more than 1 byte was lost
                    // or all bytes have been sent
                    updateTimerView();
                    break;
                }

                // The value cycles through 0 to 127, so the 128 bytes sent each carry a different
                // value.
                mValueToSend = (byte) ((mValueToSend + 1) % TEST_SIZE);
            }
            mSendingThread = null;
            logd("Exiting sending thread");
            mLog.writeLine("Exiting sending thread");
        }
    }

    @Override
    public void onReceived(byte[] buffer, int size) {
        // guard the shared test state with the semaphore
        synchronized (mByteReceivedBackSemaphore) {
            if ((size == 1) && (buffer[0] == DUMMY_BYTE)) {
                logd("Ignore Dummy byte");
                mLog.writeLine("Ignore Dummy byte");
            } else {
                // Stops once mIncoming reaches TEST_SIZE. Each byte read wakes the sender,
                // matching or not.
                for (int i = 0; (i < size) && (mIncoming < TEST_SIZE); i++) {
                    if (buffer[i] == mValueToSend) {
                        mByteReceivedBack = true;
                    } else {
                        mCorrupted++;
                    }
                    mByteReceivedBackSemaphore.notify();
                }

                if ((mIncoming == TEST_SIZE) && (mSerial != null) && mSerial.isOpened()) {
                    try {
                        mSerial.closeDevice();
                    } catch (Exception e) {
                        loge("Exception : " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Checks run in priority order: more than one loss fails the test, all TEST_SIZE sent passes
     * only with no loss and no corruption, and passing TEST_TIME fails it. Otherwise nothing
     * happens and the test keeps running.
     */
    private void updateTimerView() {
        boolean bTerminateTest = false, bTestPass = false;

        if (mLost > 1) {
            bTerminateTest = true;
            bTestPass = false;
        } else if (mOutgoing == TEST_SIZE) {
            bTerminateTest = true;
            bTestPass = ((mLost <= 0) && (mCorrupted <= 0));
        } else if ((SystemClock.uptimeMillis() - mStartTime) > TEST_TIME) {
            bTerminateTest = true;
            bTestPass = false;
        }

        // Stops the sender and closes the port before reporting, so no further bytes are counted
        // after the verdict.
        if (bTerminateTest) {
            try {
                if (mSendingThread != null) {
                    mSendingThread.interrupt();
                }
                if (mSerial.isOpened()) {
                    mSerial.closeDevice();
                }
            } catch (Exception e) {
                loge("Exception : " + e.toString());
            }

            if (!bTestPass) {
                onCancel();
            } else {
                onOK();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    final Handler mHandler = new Handler();
    Runnable mTimeoutHandler = new Runnable() {
        public void run() {
            updateTimerView();
        }
    };
}
