/*
 * Passes when Bluetooth discovery finds any remote device. onStart registers a receiver and
 * enables the local adapter. onRunTest alternates starting and cancelling discovery until a
 * found-device broadcast arrives, the running flag drops or the time budget runs out. onStop
 * cancels discovery, disables the adapter, unregisters the receiver and clears the found state.
 * Shared fields are read and written under mTestingSemaphore, and the receiver's notify on a found
 * device cuts short whichever wait onRunTest is in.
 */
package com.evmenia.burnin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.R;

public class BluetoothTest extends TestItem {
	
    private static final String TAG = BluetoothTest.class.getSimpleName();
    /**
     * Budget in milliseconds, checked only at the top of each pass, so a pass starting just before
     * it can run about 33 s past it.
     */
    private static final int BT_SCAN_WAIT_TIME = 60*1000;  
    
    /**
     * mState tracks the scan cycle; stopDiscovery acts only in DISCOVERING_DEVICE_STATE, and
     * setState ignores a repeat of the current state.
     */
    private static final int IDLE_STATE = 0;
    private static final int CHECKING_POWER_STATE = IDLE_STATE + 1;
    private static final int DISCOVERING_DEVICE_STATE = CHECKING_POWER_STATE + 1;
    private int mState = IDLE_STATE;
    
    private String mBlueDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private boolean isRunning = false;
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)){
            	synchronized (mTestingSemaphore) {
	                writeLogMessage("Bluetooth action: " + action);
	                // Get the BluetoothDevice object from the Intent
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                mBlueDeviceName = device.getName()+"("+device.getAddress()+")";
	                writeLogMessage("Bluetooth device: " + device.getAddress() + " found.");
	                isFundBtDevice = true;
	                mTestingSemaphore.notify(); 
            	}
            }else if( BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) ) {
            	// Power changes are only logged; ERROR and unlisted states fall through silently.
            	int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            	switch(state) {
            		case BluetoothAdapter.STATE_OFF:
            			logd(getString(R.string.status_btDeviceDisabled));
            			break;
            		case BluetoothAdapter.STATE_TURNING_OFF:
            			logd(getString(R.string.status_turningOffBT));
            			break;
            		case BluetoothAdapter.STATE_ON:
            			logd(getString(R.string.status_btDeviceEnabled));
            			break;
            		case BluetoothAdapter.STATE_TURNING_ON:
            			logd(getString(R.string.status_turningOnBT));
            			break;
            	}
            }
        }
    };
    
    private boolean isFundBtDevice = false;
    private boolean isScanDevice = false;
	
	public BluetoothTest(String testName, int timeout) {
		super(testName, timeout);
	}

	private void stopDiscovery(){
    	// Does nothing unless scanDevices last set the discovering state; cancelling also returns
    	// the state to idle.
    	if ((mBluetoothAdapter != null) && (mState == DISCOVERING_DEVICE_STATE)){
    		writeLogMessage("Stop bluetooth discovery.");
    		mBluetoothAdapter.cancelDiscovery();
            mState = IDLE_STATE;
    	}
    }
	
	private void setState(int state) {
		logd("setState() state : " + state);
		if (state == mState) 
			return;
		
		mState = state;
	}
	
	private void scanDevices() {
        if (mBluetoothAdapter != null) {
            setState(DISCOVERING_DEVICE_STATE);
            writeLogMessage("Start scaning bluetooth device.");
            mBluetoothAdapter.startDiscovery();
        }
    }
	
	private boolean checkLocalBtDevice() {
    	boolean isPresent = true;
    	
    	synchronized (mTestingSemaphore) {
    		logd("checkLocalBtDevice()");
	        if (mBluetoothAdapter == null){
	            // Looked up once and cached; null means no adapter, and onStart then returns
	            // false.
	            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        }
	        
	        if (mBluetoothAdapter == null){ 
	        	isPresent = false;
	        }else {
	        	setState(CHECKING_POWER_STATE);
	        	// enable() only requests power-on; the adapter reports STATE_ON later, which is
	        	// why onStart waits afterwards.
	        	if( !mBluetoothAdapter.isEnabled()) {
	        		writeLogMessage("Enable bluetooth.");
	        		mBluetoothAdapter.enable();
	        	}
	        }
    	}
        return isPresent;
    }
    
	@Override
	protected boolean onStart() {
		logd("onStart()");

		synchronized (mTestingSemaphore) {
			isRunning = true;
			//Register the BroadcastReceiver
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			// Registered before the adapter is enabled, so the state-change broadcasts from that
			// enable are logged.
			mMyTestMgr.registerReceiver(mReceiver, filter); 
			boolean result = checkLocalBtDevice();
			try {
				// Gives the adapter up to 3 s to power on before the run; a found-device notify
				// can end it early.
				mTestingSemaphore.wait(3000);
			} catch (InterruptedException e) {
			}
			return result;
		}
	}
	
	@Override
	protected TestResult onRunTest() {
		
		logd("onRunTest()");
		
		synchronized (mTestingSemaphore) {
			try {
				long StartTime = SystemClock.uptimeMillis();
				long waitTime = 0;
				// Trace with no device found: pass one starts a scan at 0 s and waits 30 s plus 3
				// s. Pass two, at about 33 s, cancels it and waits 5 s plus 3 s. Pass three, at
				// about 41 s, scans again, so the loop ends at about 74 s, when the check first
				// sees 60 s exceeded.
				while(waitTime < BT_SCAN_WAIT_TIME && !isFundBtDevice && isRunning && isRunning ) {
					waitTime = SystemClock.uptimeMillis() - StartTime;
					// While the adapter is not yet on, a pass only does the 3 s wait below.
					if( mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON ) {
						logd("isScanDevice : " + isScanDevice);
						if( isScanDevice == false ) {
							scanDevices();
							isScanDevice = true;
							// A found-device notify ends this wait early.
							mTestingSemaphore.wait(30000);  // wait scan device
						}else {
							if(mBluetoothAdapter.isDiscovering()) {
								stopDiscovery();
								mTestingSemaphore.wait(5000); // wait stop scan 	
							}
							isScanDevice = false;
						}
					}
					// This wait still runs after a found-device wake-up, so the break below can
					// come up to 3 s later.
					mTestingSemaphore.wait(3000);  // wait scaning BT state be changed from enable to discovering
					if( isFundBtDevice == true ) {
						break;
					}
				}
				
				// Covers a loop that ended mid-scan; it does nothing if no scan is active.
				stopDiscovery();

				writeLogMessage("isFundBtDevice : " + isFundBtDevice + ", mBlueDeviceName : " + mBlueDeviceName);
				// Both the flag and the name must be set, and the receiver writes them together.
				if(isFundBtDevice == true && mBlueDeviceName != null) {
					writeLogMessage("Fund Bluetooth device(" + mBlueDeviceName + ")");
					mTestResult = TestResult.TEST_PASS;
				}else {
					writeLogMessage("Not Fund Bluetooth device.");
					mTestResult = TestResult.TEST_FAIL;
				}
			
			 
			} catch (InterruptedException e) {
				// On interruption, mTestResult keeps whatever value it held before this run.
				Logs.w(TAG, "InterruptedException onRunTest().");
				writeLogMessage("Waiting find bluetooth device interrupted.");
			}

			writeLogMessage("mTestResult : " + mTestResult);
			return mTestResult;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		logd("onStop()");
		synchronized (mTestingSemaphore) {
			// Clearing isRunning and notifying wakes onRunTest's current wait so its loop ends.
			isRunning = false;
			mTestingSemaphore.notify();
			if (mBluetoothAdapter != null) {
				if(mBluetoothAdapter.isDiscovering()) stopDiscovery();
				writeLogMessage("Disable Bluetooth device.");
				mBluetoothAdapter.disable();
				mBluetoothAdapter = null;
			}
			//Unregister the BroadcastReceiver
			mMyTestMgr.unregisterReceiver(mReceiver); 
			
			// The found and scan flags and the name are cleared so the next run starts fresh.
			isFundBtDevice = false;
			isScanDevice = false;
			mBlueDeviceName = null;
			
			try {
				// Releases the lock for up to 10 s so the woken onRunTest can reacquire it and
				// finish, unless a notify ends the wait sooner.
				mTestingSemaphore.wait(10000);
			} catch (InterruptedException e) {
			}
		}
	}
		
}
