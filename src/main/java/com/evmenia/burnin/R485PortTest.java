/*
 * Checks an RS-485 serial loopback by writing the bytes 1 to 8 and expecting the same 8 bytes
 * back. onStart switches the board's serial mode to RS-485, opens the port and registers this
 * object as its data listener. onRunTest sends the buffer and waits on the base class's
 * mTestingSemaphore while onReceived collects incoming bytes. onStop then compares them with what
 * was sent and closes the port. Every exchange of shared state happens under that single monitor.
 */
package com.evmenia.burnin;

import com.evmenia.hardware.Lib;
import com.cyvator.serial.SerialLib;

import java.io.IOException;

public class R485PortTest extends TestItem implements SerialLib.OnPortDataListener {
	/**
	 * Both buffers hold exactly TEST_SIZE bytes; the comparison in onStop depends on equal
	 * lengths.
	 */
	private final byte[] mSendBuf = new byte[TEST_SIZE];
	private final byte[] mRecvBuf = new byte[TEST_SIZE];

	private static final String TEST_DEVICE1 = "/dev/ttyS4";
	private static final int TEST_BAUDRATE = 115200;
	private static final int TEST_TIME = 5 * 1000;
	private static final int TEST_SIZE = 8;
	private static final byte DUMMY_BYTE = (byte) 0xff;

	private SerialLib mSerial;
	private int mRecvCount;

	protected Lib mGPIOMgr;
	
	private Object mByteReceivedBackSemaphore = new Object();

	public R485PortTest(String testName, int timeout) {
		super(testName, timeout);
	}

	@Override
	protected boolean onStart() {
		logd("onStart()");
		mRecvCount = 0;

		// Set I/O ports
		mGPIOMgr = new Lib(mActivity);
		mGPIOMgr.setSerialMode(Lib.MODE_RS485);

		boolean ok = false;
		try {
			// The serial manager is created once and reused across runs, but the listener is set
			// again on every start.
			if (null == mSerial) {
				writeLogMessage("To Create serial port manager and register listener");
				mSerial = new SerialLib();
			}

			mSerial.setPortDataListener(this);

			ok = mSerial.openDevice(TEST_DEVICE1, TEST_BAUDRATE);
			if (!ok) {
				writeLogMessage("Couldn't open device:"
						+ mSerial.getDeviceName());
				return ok;
			}
		} catch (Exception e) {
			loge("Exception : " + e.toString());
			writeLogMessage("Open Device Exception :" + e.toString());
			return false;
		}
		
		// Runs only after a successful open, so a failed start leaves the send buffer as filled by
		// the previous run.
		initData(mSendBuf);

		return ok;
	}

	@Override
	protected void onStop() {
		super.onStop();
		logd("onStop()");
		synchronized (mTestingSemaphore) {
			//########################################
			if (mRecvCount == TEST_SIZE) {
				// The verdict written here replaces whatever onRunTest returned, because startTest
				// calls onStop after assigning that return value.
				boolean ok = compareData(mSendBuf, mRecvBuf);
				if (!ok) {
					writeLogMessage("Compare Data Failed.");
					mTestResult = TestResult.TEST_FAIL;
				}
				else {
					writeLogMessage("Compare Data Pass.");
					mTestResult = TestResult.TEST_PASS;
				}
			} else {
				mTestResult = TestResult.TEST_FAIL;
			}

			// Wakes onRunTest early when onStop runs from the base class's timeout timer while the
			// send is still waiting.
			mTestingSemaphore.notify();

			if (null != mSerial && mSerial.isOpened()) {
				try {
					writeLogMessage("Close Serial device.");
					mSerial.closeDevice();
				} catch (Exception e) {
					loge("Exception : " + e.toString());
					writeLogMessage("Close Serial Device Exception" + e.toString());
				}
			}
		}
	}

	@Override
	protected TestResult onRunTest() {
		logd("onRunTest()");
		synchronized (mTestingSemaphore) {
			sendData(mSendBuf);
			
			try {
				// wait releases the monitor, which is what lets onReceived take it and fill
				// mRecvBuf during these 5 seconds.
				mTestingSemaphore.wait(TEST_TIME);
			} catch (InterruptedException e) {}
			
			return mTestResult;
		}
	}

	/** SerialLib.OnPortDataListener */
	@Override
	public void onReceived(byte[] buffer, int size) {
		synchronized (mTestingSemaphore) {
			logd("485 [RECV: " + size + " bytes]");

			// Bytes past the eighth, within a call or across calls, are dropped.
			for (int i = 0; mRecvCount < TEST_SIZE && i < size; i++) {
				logd("buffer : " + (buffer[i] & 0xFF));
                mRecvBuf[mRecvCount++] = buffer[i];
			}
		}
	}

	protected boolean sendData(byte[] buffer) {
		synchronized (mTestingSemaphore) {
			boolean ok = false;
			
			if (null != mSerial && mSerial.isOpened()) {
				try {
					// Clears the count before each write, so bytes left from an earlier exchange
					// are not counted toward this one.
					mRecvCount = 0;
					ok = mSerial.write(buffer, buffer.length);
				} catch (IOException e) {
					loge("IOException : " + e.toString());
					writeLogMessage("Send Data IOException : " + e.toString());
				}
			}
			
			return ok;
		}
	}

	public void initData(byte[] buf) {
		// Any buffer that is not 8 long is left untouched; an 8-byte buffer becomes 1, 2, ..., 8.
		if (buf.length  == TEST_SIZE) {
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte)(i+1);
                logd("buf : " + buf[i]);
            }
		}
	}
	/**
	 * Returns false on a length mismatch or at the first differing byte; the log line for each
	 * compared index is written before the check.
	 */
	protected boolean compareData(byte[] buf1, byte[] buf2) {
		boolean ok = false;

		if (buf1.length == buf2.length) {
			for (int i = 0; i < buf1.length; i++) {
				logd("buf1 : " + buf1[i] + ", buf2 : " + buf2[i]);
				if ((buf1[i]) != (buf2[i])) {
					return ok;
				}
			}
			ok = true;
		}

		return ok;
	}
}
