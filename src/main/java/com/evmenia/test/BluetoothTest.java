/*
 * Runs a Bluetooth check: it makes sure a local adapter exists, asks the user to turn it on if it
 * is off, then runs device discovery and lists what it finds. Each resume calls startTest, which
 * goes through doTest to checkLocalBtDevice; that enters the power-checking state and either
 * requests enabling or posts the scan. The receiver registered in onResume adds found devices and,
 * on STATE_ON while checking, posts the scan. setState drives a small state machine whose timer
 * ends power checking after 30 seconds and discovery after 20, reporting onOK when at least one
 * device was listed and onCancel otherwise. onPause stops the test and unregisters the receiver.
 */
package com.evmenia.test;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.R;

import java.util.ArrayList;

public class BluetoothTest extends TestActivity implements View.OnClickListener {

	/**
	 * Tag for the error log written when doTest catches an exception.
	 */
	final private static String TAG = BluetoothTest.class.getSimpleName(); // "BluetoothTest";
	
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	final private static int REQUEST_ENABLE_BT = 1;
	/**
	 * Seconds allowed for Bluetooth to come on; also the progress bar maximum, since the timer
	 * adds one step per second.
	 */
	final private static int MAX_CHKPWRTIME = 30;
	/**
	 * Seconds discovery runs before the result is decided, and the progress bar maximum during
	 * discovery.
	 */
	final private static int MAX_DISCOVERYTIME = 20;
	
	/**
	 * Backed by mDeviceList, so adding to or clearing this adapter changes that list, which
	 * addBTDevice searches for duplicates.
	 */
	private ArrayAdapter<String> mArrayAdapter;
	
	private long mStartTestTime = 0;
	private int mTestDuration = 0;

	private TextView tx;
	private TextView mMacAddr;
	private Button startBtn, passBtn, failBtn;
	private ProgressBar progressBar;
	private ListView mListView;
	
	/**
	 * True while a test runs; onClick flips it to decide between starting and stopping, and
	 * signalStateChanged sets it again on each state entry.
	 */
	private boolean mStart;
	
	/**
	 * Current phase; it changes only through setState so that every change restarts the timer and
	 * UI.
	 */
	private int mState = IDLE_STATE;
	private final static int IDLE_STATE = 0;
	private final static int CHECKING_POWER_STATE = 1;
	private final static int DISCOVERING_DEVICE_STATE = 2;
	
	private ArrayList<String> mDeviceList = new ArrayList<String>();
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * All delayed work goes through this one handler, so signalStateChanged can drop every pending
	 * tick and scan at once.
	 */
	private Handler mHandler = new Handler();

	private Runnable mUpdateTimer = new Runnable() {
		public void run() {
    		updateTimerView();
    	}
	};
	
	/**
	 * Posted 100 ms after Bluetooth is known to be on, to start a fresh discovery.
	 */
	private Runnable mScanBTDevices = new Runnable() {
		public void run() {
			 scanDevices();
		}
    };

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bt);
        
    	mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mDeviceList);
        mListView = (ListView) findViewById(R.id.listView1);        
        mListView.setAdapter(mArrayAdapter);
        
        tx = (TextView) findViewById(R.id.hint);
        mMacAddr = (TextView) findViewById(R.id.addr);
        
		startBtn = (Button)findViewById(R.id.btnStart);
		startBtn.setOnClickListener(this);
		passBtn = (Button)findViewById(R.id.btnPass);
		passBtn.setOnClickListener(this);
		failBtn = (Button)findViewById(R.id.btnFail);
		failBtn.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
    }
	
	/**
	 * Below API 23 the address comes from the adapter and stays an empty string if there is no
	 * adapter; from API 23 it is read from the secure setting "bluetooth_address" instead.
	 */
	private String getBtMacAddress() {
		String macAddr = "";
		if (Build.VERSION.SDK_INT < 23) {
			if (mBluetoothAdapter != null) {
				macAddr = mBluetoothAdapter.getAddress();
			}
		} else {
			macAddr = Settings.Secure.getString(getContentResolver(), "bluetooth_address");
		}
		return macAddr;
	}
	
	/**
	 * Fetches the default adapter once and returns false only when the device has none. If
	 * Bluetooth is off it shows the system enable dialog and waits for the STATE_ON broadcast; if
	 * it is already on, it shows the address and posts the scan.
	 */
	private boolean checkLocalBtDevice() {
		boolean result = true;
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        
        if (mBluetoothAdapter != null) {
			// This must come before postDelayed below, because entering a new state removes all
			// pending handler callbacks and would drop the scan.
			setState(CHECKING_POWER_STATE);
            // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
            	mMacAddr.setText(getBtMacAddress());
            	mHandler.postDelayed(mScanBTDevices, 100L);
            }
        }
        result = (mBluetoothAdapter != null);
		return result;
	}
	
	// Create a BroadcastReceiver for ACTION_FOUND
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    // Runs on the main thread for the two actions registered in onResume: found devices and
	    // adapter state changes.
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        	String strDevice;
	        	// A device with no name is listed as "Unknown|" plus its address, so each entry
	        	// has the form name|address.
	        	if (device.getName() != null)
	        		strDevice = device.getName() + "|" + device.getAddress(); 
	        	else
	        		strDevice = "Unknown|" + device.getAddress();
	        	addBTDevice(strDevice);
	        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
	        	// ERROR is the fallback when the extra is missing; it matches no case below, so
	        	// nothing changes.
	        	final int adapter_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 
	        			BluetoothAdapter.ERROR);
	        	switch (adapter_state) {
	        		case BluetoothAdapter.STATE_OFF:
		        		tx.setText(R.string.status_btDeviceDisabled);
		        		break;
	        		case BluetoothAdapter.STATE_TURNING_OFF:
		        		tx.setText(R.string.status_turningOffBT);
		        		// Entries from the earlier discovery are dropped once the adapter starts
		        		// turning off.
		        		mArrayAdapter.clear();
		        		break;
	        		case BluetoothAdapter.STATE_TURNING_ON:
		        		tx.setText(R.string.status_turningOnBT);
		        		break;
	        		case BluetoothAdapter.STATE_ON:
		        		tx.setText(R.string.status_btDeviceEnabled);
		        		// Scanning follows STATE_ON only while power is being checked, so the
		        		// adapter turning on in idle or during discovery does not restart a scan.
		        		if (mState == CHECKING_POWER_STATE) {
                        	mHandler.postDelayed(mScanBTDevices, 100L);
		        		}
		        		break;
	        	}
	        }
	    }
	};
	
	/**
	 * Clears the list and enters the discovery state, which restarts the timer at zero with a
	 * 20-step bar. Any discovery already running is cancelled and a new one started; results come
	 * back through mReceiver.
	 */
	private void scanDevices() {
		if (mBluetoothAdapter != null) {
			mMacAddr.setText(getBtMacAddress());
			mArrayAdapter.clear();
			setState(DISCOVERING_DEVICE_STATE);
			// restart any discovery that is already running
			mBluetoothAdapter.cancelDiscovery();
			mBluetoothAdapter.startDiscovery();
		}
	}
	
	/**
	 * With no adapter it shows a message and cancels the test. Any exception is logged and
	 * swallowed, so a failed start leaves the screen in whatever state it had reached.
	 */
	private void doTest() {
		try {
			if (!checkLocalBtDevice()) {
				toastMsg(R.string.str_btDeviceNotFound);
				onCancel();
			}
		} catch (Exception e) {
			Logs.e(TAG, "error: " + e.getMessage(), e);
		}
	}
		
	/**
	 * Only a refusal is handled here; when the user allows it, the STATE_ON broadcast carries the
	 * test on to scanning.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_ENABLE_BT) {
            // Give up when the user refused to enable Bluetooth
            if (resultCode != RESULT_OK) {
				onCancel();
			}
          }
	}
	
	/**
	 * Setting the current state again does nothing, so repeated calls do not reset the timer or
	 * progress bar.
	 */
	private void setState(int state) {
		if (state != mState) {
			mState = state;
			signalStateChanged(mState);
		}
	}
	
	private void signalStateChanged(int mode) {
		// Cancels any pending timer tick or scan from the previous state before the new state
		// schedules its own.
		mHandler.removeCallbacksAndMessages(null);
		
		switch (mode) {
			case IDLE_STATE:
				mStart = false;
				tx.setText(null);
				startBtn.setText(R.string.str_start);
		        passBtn.setVisibility(View.VISIBLE);
		        failBtn.setVisibility(View.VISIBLE);        
				break;
			case CHECKING_POWER_STATE:
				mStart = true;
				tx.setText(R.string.str_chkBtDevice);
				startBtn.setText(R.string.str_stop);
		        passBtn.setVisibility(View.INVISIBLE);
		        failBtn.setVisibility(View.INVISIBLE);        
				// The timer measures elapsed seconds from this point, so every state entry
				// restarts the count at zero.
				mStartTestTime = SystemClock.uptimeMillis();
			    progressBar.setMax(MAX_CHKPWRTIME);
				progressBar.setProgress(0);
				// Called directly so the first progress step shows at once and the next tick is
				// scheduled one second later.
				updateTimerView();
				break;
			case DISCOVERING_DEVICE_STATE:
				tx.setText(R.string.str_discoverBtDevice);			
				mStartTestTime = SystemClock.uptimeMillis();
				progressBar.setMax(MAX_DISCOVERYTIME);
				progressBar.setProgress(0);
				updateTimerView();
				break;
		}
	}
	
	/**
	 * Discovery is cancelled only if it is running. The bar is filled to the current state's
	 * maximum before the switch to idle, which leaves it full on screen.
	 */
	private void stopTest() {
		if (mBluetoothAdapter != null) {
			if (mState == DISCOVERING_DEVICE_STATE) {
				mBluetoothAdapter.cancelDiscovery();
			}			
        }	
		if (mState == CHECKING_POWER_STATE) {
			progressBar.setProgress(MAX_CHKPWRTIME); 
		} else if (mState == DISCOVERING_DEVICE_STATE) {
			progressBar.setProgress(MAX_DISCOVERYTIME); 
		}
		setState(IDLE_STATE);
	}
	
	/**
	 * Always reports success; whether a test really began depends on doTest.
	 */
	protected boolean startTest() {
		mStart = true;
    	doTest();
    	return true;
	}

	protected void onResume() {
	    super.onResume();
	    // Register for broadcasts when a device is discovered
	    logd("onResume()");

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before startTest so that broadcasts from the test it starts are received.
        registerReceiver(mReceiver, filter);
        
		// Each resume starts the whole test again from the power check, because onPause always
		// stops it.
		startTest(); // restart from pause or stop state
	}

	protected void onPause() {
		super.onPause();

        logd("onPause()");
        // The test is stopped before the receiver is unregistered, so no late broadcast can move
        // it out of idle.
        stopTest();
        unregisterReceiver(mReceiver);		
		mHandler.removeCallbacks(mUpdateTimer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnStart:
				// The same button starts and stops; flipping mStart first tells which action this
				// press means.
				mStart = !mStart;
				if (mStart) {
					doTest();
				}
				else {
					stopTest();
				}
				break;
			case R.id.btnPass:
				stopTest();
				onOK();
				break;
			case R.id.btnFail:
				stopTest();
				onCancel();
				break;
		}
	}

    /**
     * Each tick adds one progress step and works out whole seconds since the state began. For
     * example, if discovery began at uptime 10000 ms and a tick runs at 30200 ms, 20200 / 1000
     * gives 20, which reaches the limit, so the test stops and passes if any device was listed.
     * stopTest switches to idle and removes callbacks, and the early return keeps the tick from
     * being posted again.
     */
    private void updateTimerView() {
    	// Read before any stop, so a tick that runs in idle does not schedule another one.
    	boolean bContinue = (mState != IDLE_STATE);
    	progressBar.incrementProgressBy(1);
    	mTestDuration = (int)(SystemClock.uptimeMillis() - mStartTestTime) / 1000;
    	if (mState == IDLE_STATE) {
    	} else if (mState == CHECKING_POWER_STATE) {
        	if (mTestDuration >= MAX_CHKPWRTIME) {
        		stopTest();
    			return;
    		}
    	} else if (mState == DISCOVERING_DEVICE_STATE) {
			if (mTestDuration >= MAX_DISCOVERYTIME) {
				stopTest();
				if (mArrayAdapter.getCount() > 0)
					onOK();
				else
					onCancel();
				return;
			}
    	}
        if (bContinue)
        	mHandler.postDelayed(mUpdateTimer, 1000L);
	}
    
    /**
     * An exact duplicate string is ignored and false is returned; true means a new row was added.
     * The same address under a different name counts as a new entry.
     */
    private boolean addBTDevice(String strDevice) {
    	boolean result = false;
    	if (mDeviceList.indexOf(strDevice) == -1) {
    		mArrayAdapter.add(strDevice);
    		result = true;
    	}
    	mArrayAdapter.notifyDataSetChanged();
		return result;
    }
}
