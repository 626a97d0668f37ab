/*
 * Runs an RS-485 echo check of an 8-byte pattern on /dev/ttyS4 at 9600 baud, with the checkbox
 * choosing client or server. The port opens on resume with this activity as data listener, and
 * closes on pause with the listener cleared. Start runs doTest: the client sends the pattern and
 * starts a handler poll, while the server waits for onReceived to get a first chunk. Received
 * bytes go into mRecvBuf under a shared lock; updateTimerView polls the count, then the client
 * compares and the server echoes and compares, each ending in onOK or onCancel.
 */
package com.evmenia.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmenia.hardware.Lib;
import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.R;
import com.cyvator.serial.SerialLib;

import java.io.IOException;
import java.util.Arrays;

public class RS485Test extends TestActivity implements View.OnClickListener, SerialLib.OnPortDataListener {
	private static final String TAG = RS485Test.class.getSimpleName();

	/**
	 * Written alone ahead of every payload; onReceived skips a chunk that is just this byte.
	 */
	private static final byte DUMMY_BYTE = (byte) 0xFF;

	private static final String TEST_DEVICE = "/dev/ttyS4";	
	private static final int TEST_BAUDRATE = 9600;

	private static final int TEST_PHASE_SERVER = 2;
	private static final int TEST_PHASE_CLIENT = 3;
	
	private static final int TEST_SIZE = 8;
	private static final int TEST_TIME = 6000; // msec

	private TextView tx;
	private ProgressBar progressBar;
	private CheckBox mCheckBox;
	private Button mStartBtn;
	private Button mCancelBtn;

	private boolean mCorrupted;
	private boolean mTerminate;
	
	/**
	 * Filled length of mRecvBuf, 0 to TEST_SIZE, guarded by mByteReceivedBackSemaphore.
	 */
	private int mRecvCount;
	
	private int mTestPhase;
	private boolean mServerSide;	
	private long mStartTime;

	private final byte[] mSendBuf = new byte[TEST_SIZE];
	private final byte[] mRecvBuf = new byte[TEST_SIZE];
	private boolean mStart;

	private final SerialLib mSerial = new SerialLib();
	
	private final Object	mByteReceivedBackSemaphore = new Object();
	
	private boolean openDevice(String device, int baurate) {
		boolean bRet = false;
		try {
			bRet = mSerial.openDevice(device, baurate);
		} catch (Exception e) {
		}
		if (bRet == false) {
			String msg = "Couldn't open device:" + mSerial.getDeviceName() + "\n";
			loge("Error : " + msg);
			toastMsg(msg);
		}
		
		return bRet;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rs485);

		tx = (TextView) findViewById(R.id.hint);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mCheckBox = (CheckBox) findViewById(R.id.checkBox1);

		mStartBtn = (Button) findViewById(R.id.btnStart);
		mStartBtn.setOnClickListener(this);
		mCancelBtn = (Button) findViewById(R.id.btnFail);
		mCancelBtn.setOnClickListener(this);
	}

	protected boolean doTest() {
		mServerSide = mCheckBox.isChecked();
		// Maximum 2 on the server (first chunk, echo) and 3 on the client (sent, waiting,
		// checked).
		progressBar.setMax(mServerSide ? TEST_PHASE_SERVER : TEST_PHASE_CLIENT);
		progressBar.setProgress(0);

		try {
			// Clients close the port after each run, so later runs reopen it here.
			if (mSerial.isOpened() == false) {
				if (openDevice(TEST_DEVICE, TEST_BAUDRATE) == false) {					
					return false;
				}
			}
			mTerminate = false;
			mStart = true;
			mCorrupted = false;
			mStartTime = 0L;			
			mTestPhase = 0;
			
			synchronized(mByteReceivedBackSemaphore)
			{
				// Reset under the lock so a late chunk cannot be stored at the old count. The buffer
				// is cleared too, as the duplicate check reads it.
				mRecvCount = 0;
				Arrays.fill(mRecvBuf, (byte) 0);
			}
			
			if (mServerSide) { // Setup Server
			} else if (sendData(mSendBuf) == true) {
				// Shows phase 1 (sent text), then the updateUIStatus call below shows phase 2,
				// leaving progress at 2 of 3.
				mTestPhase++;
				updateUIStatus();
				mTestPhase++;
				mStartTime = SystemClock.uptimeMillis();				
				// Polls at about 100 ms, then every second: 1100, 2100, ... until 6100 ms, where
				// elapsed time passes TEST_TIME.
				mHandler.postDelayed(mUpdateTimer, 100);
			} else {
				onCancel();
			}
			updateUIStatus();
			return true;
		} catch (Exception e) {
			Logs.d(TAG, e.toString());
			onCancel();
		}
		
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mGPIOMgr.setSerialMode(Lib.MODE_RS485);
		try {
			mSerial.setPortDataListener(this);
			
			if (openDevice(TEST_DEVICE, TEST_BAUDRATE) == false) {
				onCancel();
				return;
			}
		} catch (Exception e) {
			Logs.d(TAG, e.toString());
			onCancel();
			return;
		}

		mStart = false;
		// The pattern is 1 to 8, so no byte is 0; the duplicate check in onReceived depends on
		// that.
		initData(mSendBuf);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mHandler != null)
			mHandler.removeCallbacks(mUpdateTimer);
		
		try {
			if (mSerial != null) {
				if(mSerial.isOpened() == true)
				{
					mSerial.closeDevice();
				}
				// Unregistered after closing; onResume registers this activity again before
				// opening.
				mSerial.setPortDataListener(null);
			}

			if(mGPIOMgr != null)
				mGPIOMgr.setSerialMode(Lib.MODE_RS232);
		} catch (Exception e) {
			Logs.e(TAG, e.toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mHandler != null)
			mHandler.removeCallbacks(null);
	}
	
	@Override
	public void onReceived(byte[] buffer, int size) {
		logd("485 [Received: " + size + " bytes.] ");
		
		synchronized(mByteReceivedBackSemaphore)
		{			
			// just ignore if the dummy byte is received.
			if(size == 1 && buffer[0] == DUMMY_BYTE)
			{						
				logd("Ignore Dummy byte");
			}			
			else if(mRecvCount < TEST_SIZE && mRecvBuf[mRecvCount] == buffer[0])
			{
				// Taken when the chunk's first byte equals the slot it would fill. doTest zeroes
				// every unfilled slot, so this drops chunks starting with 0, which pattern data
				// never does. It runs even when no test is active, and is skipped once mRecvCount
				// reaches TEST_SIZE.
				logd("duplicate byte");				
			}
			else if (mStart) {
				
				// The server's first chunk moves phase 0 to 1 and starts the poll, with UI and
				// handler work posted through runOnUiThread.
				if (mServerSide && mRecvCount == 0) {					
					mTestPhase++;
					mStartTime = SystemClock.uptimeMillis();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateUIStatus();
							
							mHandler.removeCallbacks(mUpdateTimer);	
							mHandler.postDelayed(mUpdateTimer, 100);
						}
					});					
				}
				
				// Copies until TEST_SIZE bytes: an 8-byte chunk after 3 stored bytes adds 5 and
				// drops 3.
				for (int i = 0; mRecvCount < TEST_SIZE && i < size; i++) {
					mRecvBuf[mRecvCount++] = buffer[i];
				}

				// The client stops reading once its echo is complete; the next poll compares it.
				if (mServerSide == false && mRecvCount == TEST_SIZE) {
					if (mSerial != null && mSerial.isOpened() == true) {
						try {
							logd("close Serial Device");
							mSerial.closeDevice();
						} catch (Exception e) {}
					}
				}				
			}
		}		
	}

	final Handler mHandler = new Handler();

	Runnable mUpdateTimer = new Runnable() {
		public void run() {
			updateTimerView();
		}
	};

	/**
	 * The client fails after TEST_TIME or compares once all bytes are in. The server echoes, then
	 * passes only if the echo was written and the received bytes match its own pattern.
	 */
	private void updateTimerView() {
		logd("updateTimerView");
		boolean bTimeout = false;
		
		// Timeout is tested before completion, so a client past TEST_TIME fails even with all
		// bytes in.
		if (!mServerSide && SystemClock.uptimeMillis() - mStartTime > TEST_TIME) {
			mTerminate = true;
			bTimeout = true;			
		} else {
			boolean bDoLastSteps = false;
			synchronized(mByteReceivedBackSemaphore)
			{
				if(mRecvCount == TEST_SIZE)
					bDoLastSteps = true;
			}
			if(bDoLastSteps)
			{				
				if (!mServerSide) {
					mCorrupted = !compareData(mSendBuf, mRecvBuf);
				} else {
					// The server echoes what it received; a failed write marks the run corrupted.
					mCorrupted = !sendData(mRecvBuf);
				}				
				mTestPhase++;
				updateUIStatus();
				mTerminate = true;
			}
		}
		
		if (mTerminate == false)
		{
			// timer for client
			// monitoring for data reception
			mHandler.postDelayed(mUpdateTimer, 1000);
		}
		else
		{
			try {
				if (mSerial != null) {
					if (mSerial.isOpened() == true && mServerSide == false) {
						mSerial.closeDevice();
					}
				}
			} catch (Exception e) {}
					
			if (!mServerSide) {
				if (!mCorrupted && !bTimeout) {
					onOK();
				} else {
					onCancel();
				}			
			} else {
				progressBar.setProgress(TEST_PHASE_SERVER);
				tx.setText(R.string.str_complete);
				mStart = false;
				mStartBtn.setVisibility(View.VISIBLE);
				
				mCorrupted = mCorrupted || !compareData(mSendBuf, mRecvBuf);
				if (mCorrupted) {
					onCancel(); // Fail
				} else {
					onOK(); // Success
				}
			}
		}
	}

	/**
	 * Holds the lock throughout, so onReceived can only store bytes during the wait. Returns false
	 * on a null port, a failed write or an IOException.
	 */
	public boolean sendData(byte[] buf) {
		synchronized(mByteReceivedBackSemaphore)
		{
			if (null != mSerial) 
			{
				try 
				{				
					if(mSerial.write(DUMMY_BYTE))
					{
						try 
						{
		                    // No code here notifies this object, so this is a pause of up to 100
		                    // ms after the dummy byte, with the lock released.
		                    mByteReceivedBackSemaphore.wait(100);
		                } 
		                catch (InterruptedException e) {}
					
						return mSerial.write(buf, buf.length);
					}
					else
					{
						return false;
					}
				} 
				catch (IOException e) {
					loge("IOException : " + e.toString());
				}
			}
			
			return false;
		}
	}

	public void initData(byte[] buf) {
		if (buf.length != TEST_SIZE)
			return;
		
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) (i+1);
			logd("buf : " + buf[i]);
		}
		
	}

	/**
	 * False on unequal lengths or at the first differing pair; each pair compared is logged.
	 */
	public boolean compareData(byte[] buf1, byte[] buf2) {
		boolean ret = false;
		logd("buf1.length : " + buf1.length);
		logd("buf2.length : " + buf2.length);

		if (buf1.length == buf2.length) {
			for (int i = 0; i < buf1.length; i++) {
				Logs.d(TAG, "buf1 : " + buf1[i] + ", buf2 : " + buf2[i]);
				if (buf1[i] != buf2[i]) {
					return ret;
				}
			}
			ret = true;
		}

		return ret;
	}

	/**
	 * Phases 1 to 3 each add one to the bar; phase 0 only updates the server view.
	 */
	public void updateUIStatus() {
		String strBytes = getResources().getString(R.string.str_bytes);

		switch (mTestPhase) {
		case 0: // Ready
			if (mServerSide) {
				tx.setText(R.string.str_waitfordata);
				mStartBtn.setVisibility(View.INVISIBLE);
			}
			break;
		case 1:
			progressBar.incrementProgressBy(1);
			if (!mServerSide) {
				mStartBtn.setVisibility(View.INVISIBLE);
				String text = getResources().getString(R.string.str_sent);
				tx.setText(text + TEST_SIZE + " " + strBytes);
			} else {
				tx.setText(R.string.str_receiving);
			}
			break;
		case 2:	
			progressBar.incrementProgressBy(1);
			if (!mServerSide) {
				tx.setText(R.string.str_waitfordata);
			} else {
				String text = getResources().getString(R.string.str_sent);
				tx.setText(text + TEST_SIZE + " " + strBytes);
			}
			break;
		case 3: // Complete
			progressBar.incrementProgressBy(1);
			if (!mServerSide)
				tx.setText(R.string.str_checkdata);
			else
				tx.setText(R.string.str_complete);
			break;
		}
	}

	public void onClick(View v) {
		final int id = v.getId();

		try {
			switch (id) {
			case R.id.btnStart:
				// When already running, a press just clears mStart; when idle it stores the result
				// of doTest.
				mStart = !mStart;
				if (mStart)
					mStart = doTest();
				break;
			case R.id.btnFail:
				// During a run, stop polling and close the port; mTerminate is set and onNone is
				// called either way.
				if (mStart) {
					mHandler.removeCallbacks(mUpdateTimer);
					
					if (mSerial.isOpened() == true) {
						mSerial.closeDevice();
					}
					mStart = false;
				}
				mTerminate = true;
				onNone();
				break;
			}
		} catch (Exception e) {
		}
	}

}
