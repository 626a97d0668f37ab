/*
 * Checks the Wi-Fi radio: it enables it when needed, shows the current connection's MAC, IP, SSID
 * and RSSI, and lists the SSIDs found by an access-point scan. A four-value state drives the
 * screen through setState and signalStateChanged. A handler timer ticks once a second and advances
 * a progress bar toward MAX_SCANTIME. Wi-Fi broadcasts registered in onResume move the flow on: an
 * enabled radio triggers the connection check and scan, and scan results switch to the scanned
 * state. On the next tick after that, the test passes if any SSID was listed and fails otherwise.
 * The buttons let the tester restart, stop, pass or fail by hand.
 */
package com.evmenia.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WifiTest extends TestActivity implements View.OnClickListener {
	private static final String TAG = "WifiTest";

	/**
	 * In seconds, this is both the progress bar's maximum and the duration that ends a scanned
	 * run.
	 */
	public static final int MAX_SCANTIME = 20;

	private static final int IDLE_STATE = 0;
	private static final int CHECKING_WIFI_STATE = 1;
	private static final int SCANNING_AP_STATE = 2;
	private static final int SCANNED_AP_STATE = 3;

	private TextView mMacAddr;
	private TextView mIPAddr;
	private TextView mSSID;
	private TextView mRSSI;

	private Button startBtn;
	private Button passBtn;
	private Button failBtn;

	private TextView tx;
	private ProgressBar progressBar;

	private long mStartTestTime = 0;
	private int mTestDuration = 0;
	private int mState = IDLE_STATE;
	/**
	 * True while a run is active. It is set by signalStateChanged and toggled by the Start button,
	 * so the button's next press either starts or stops.
	 */
	private boolean mStart;

	private WifiManager mWifiMgr;

	/**
	 * The adapter's backing list, so its contents are exactly the SSIDs currently shown.
	 */
	private ArrayList<String> mDeviceList = new ArrayList<String>();
	private ListView mListView;
	private ArrayAdapter<String> mArrayAdapter;

	private Handler mHandler = new Handler();
	private Runnable mUpdateTimer = new Runnable() {
		public void run() {
			updateTimerView();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				final int state = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				// An unknown radio state ends the run as a failure.
				if (state == WifiManager.WIFI_STATE_UNKNOWN) {
					stopTest();
					toastMsg(R.string.str_wifiError);
					onCancel();
				} else if (state == WifiManager.WIFI_STATE_ENABLED) {
					checkWifiConnection(true);
				}
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				WifiInfo wifiInfo = (WifiInfo) intent
						.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
				updateWifiInfo(wifiInfo);
			} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
				// If the extra is absent, 0 dBm is shown.
				int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
				mRSSI.setText(String.valueOf(newRssi) + "dBm");
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
					.equals(action)) {
				if (mWifiMgr != null) {
					addAccessPoints(mWifiMgr.getScanResults());
					setState(SCANNED_AP_STATE);
					// Setting the duration to the limit makes the next timer tick give the verdict
					// at once, without waiting the full 20 seconds.
					mTestDuration = MAX_SCANTIME;
					progressBar.setProgress(mTestDuration);
				}
			}
		}
	};

	/**
	 * Clears the shown list, then adds each scanned SSID once. A scan of "A", "B", "A" lists A and
	 * B. A null or empty scan leaves the list empty, which later counts as a failure.
	 */
	private void addAccessPoints(List<ScanResult> scanResults) {
		mArrayAdapter.clear();

		if (scanResults == null || scanResults.isEmpty()) {
			return;
		}

		for (int i = 0; i < scanResults.size(); i++) {
			ScanResult result = scanResults.get(i);
			// mDeviceList backs the adapter, so this skips SSIDs already added in this pass.
			if (mDeviceList.indexOf(result.SSID) == -1) {
				mArrayAdapter.add(result.SSID);
				mArrayAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.wifi);

		mArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mDeviceList);
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setAdapter(mArrayAdapter);

		tx = (TextView) findViewById(R.id.hint);

		mMacAddr = (TextView) findViewById(R.id.addr);
		mIPAddr = (TextView) findViewById(R.id.ipaddr);
		mSSID = (TextView) findViewById(R.id.apName);
		mRSSI = (TextView) findViewById(R.id.rssiValue);
		startBtn = (Button) findViewById(R.id.btnStart);
		startBtn.setOnClickListener(this);
		passBtn = (Button) findViewById(R.id.btnPass);
		passBtn.setOnClickListener(this);
		failBtn = (Button) findViewById(R.id.btnFail);
		failBtn.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
	}

	private void updateTimerView() {
		// Captured before any state change in this tick, so a tick that calls stopTest does not
		// post another tick.
		boolean requestNext = (mState != IDLE_STATE) ? true : false;

		// Update progress bar
		progressBar.incrementProgressBy(1);

		if (mState != SCANNED_AP_STATE) {
			// The whole-second elapsed time since the run started, e.g. 12,345 ms gives 12. In the
			// scanned state it is frozen at the value set by the receiver.
			mTestDuration = (int) (SystemClock.uptimeMillis() - mStartTestTime) / 1000;
		}

		if (mState == IDLE_STATE) {
			return;
		}

		// Only a completed scan that has reached the limit ends the run. The checking and scanning
		// states keep ticking with no timeout.
		if ((mState == SCANNED_AP_STATE) && (mTestDuration >= MAX_SCANTIME)) {
			stopTest();
			if (mArrayAdapter.getCount() > 0) {
				onOK();
			} else {
				onCancel();
			}
		} else if (requestNext) {
			mHandler.postDelayed(mUpdateTimer, 1000);
		}
	}

	/**
	 * Fills the progress bar and returns to idle. The idle state makes the next timer tick return
	 * without posting again.
	 */
	private void stopTest() {
		progressBar.setProgress(MAX_SCANTIME);
		setState(IDLE_STATE);
	}

	private void setState(int state) {
		if (state != mState) {
			// mState is assigned before signalling so that updateTimerView, called from the
			// checking case, sees a non-idle state and keeps the timer going.
			mState = state;
			signalStateChanged(mState);
		}
	}

	private void signalStateChanged(int state) {
		switch (state) {
		case IDLE_STATE:
		case SCANNED_AP_STATE:
			mStart = false;
			if (state == IDLE_STATE) {
				tx.setText(null);
			} else {
				tx.setText(R.string.str_scanAPComplete);
			}
			startBtn.setText(R.string.str_start);
			passBtn.setVisibility(View.VISIBLE);
			failBtn.setVisibility(View.VISIBLE);
			break;
		case CHECKING_WIFI_STATE:
			mStart = true;
			tx.setText(R.string.str_checkWifi);
			startBtn.setText(R.string.str_stop);
			passBtn.setVisibility(View.INVISIBLE);
			failBtn.setVisibility(View.INVISIBLE);
			// The elapsed-time clock and the progress bar restart only on entering the checking
			// state. setState ignores repeats, so a second timer chain is not started while
			// already checking.
			mStartTestTime = SystemClock.uptimeMillis();
			progressBar.setMax(MAX_SCANTIME);
			progressBar.setProgress(0);
			updateTimerView();
			break;
		case SCANNING_AP_STATE:
			tx.setText(R.string.str_scanAP);
			break;

		}
	}

	protected boolean startTest() {
		mStart = true;
		doTest(false);

		return true;
	}

	/**
	 * Gets the WifiManager once and then reuses it. It returns false when there is no manager or
	 * the radio cannot be switched on. When enabling succeeds, it returns true and the scan waits
	 * for the enabled broadcast. Otherwise it scans at once only if asked.
	 */
	private boolean checkWifiDevice(boolean scanAccessPoint) {

		if (mWifiMgr == null) {
			mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (mWifiMgr == null) {
				return false;
			}
		}
		setState(CHECKING_WIFI_STATE);
		if (!mWifiMgr.isWifiEnabled()) {
			if (mWifiMgr.setWifiEnabled(true)) {
				// waiting for WIFI_STATE_ENABLED intent
				tx.setText(R.string.str_enableWifi);
			} else {
				toastMsg(R.string.str_wifiEnableError);
				return false;
			}
		} else {
			if (scanAccessPoint) {
				checkWifiConnection(true);
			}
		}
		return true;
	}

	private void updateWifiInfo(WifiInfo info) {
		if (info != null) {
			if (info.getSSID() != null) {
				mSSID.setText(info.getSSID());

				int ipAddr = info.getIpAddress();
				// getIpAddress holds the first octet in the low byte, so 0x0101A8C0 is shown as
				// 192.168.1.1.
				mIPAddr.setText(String.format("%d.%d.%d.%d", ipAddr & 0xFF,
						(ipAddr >> 8) & 0xFF, (ipAddr >> 16) & 0xFF,
						(ipAddr >> 24) & 0xFF));
				mRSSI.setText(String.valueOf(info.getRssi()) + "dBm");
			} else {
				mSSID.setText(R.string.str_notConnected);
			}
		}
	}

	private void checkWifiConnection(boolean scanAccessPoint){
		if (this.mWifiMgr != null) {
			if (this.mWifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				this.mWifiMgr.getConfiguredNetworks();
				WifiInfo wifiInfo = this.mWifiMgr.getConnectionInfo();
				if (wifiInfo != null) {
					// Return the MAC address of device.
					String MACAddr = "";
					// Compatible with Android 6.0
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						MACAddr = wifiInfo.getMacAddress();
					} else {
						// From Android 6.0 on, WifiInfo does not expose the hardware address, so
						// it is read for wlan0 from sysfs instead.
						MACAddr = this.getMacAddress("wlan0");
					}
					this.mMacAddr.setText(MACAddr);
					// Connection details are shown only for a connection that has an SSID and a
					// non-zero IP.
					if ((wifiInfo.getSSID() != null)
							&& (wifiInfo.getIpAddress() != 0)) {
						updateWifiInfo(wifiInfo);

					}
				}
			}
			// The scan is requested even when the radio is not yet enabled. The state moves to
			// scanning only if startScan accepts the request.
			if (scanAccessPoint) {
				if (mWifiMgr.startScan()) {
					setState(SCANNING_AP_STATE);
				}
			}
		}
	}
	
	/**
	 * Clears the list first so SSIDs from an earlier run cannot make this run pass. A missing or
	 * unswitchable radio fails the test. An exception is only logged.
	 */
	private void doTest(boolean scanAccessPoint) {
		try {
			mArrayAdapter.clear();

			if (!this.checkWifiDevice(scanAccessPoint)) {
				toastMsg(R.string.str_wifiDeviceNotFound);
				onCancel();
			}
		} catch (Exception e) {
			loge("doTest() error: " + e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		logd("onResume()");

		IntentFilter filter = new IntentFilter(
				WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// The receiver is registered before startTest so that the enabled broadcast caused by
		// switching the radio on is not missed.
		registerReceiver(mReceiver, filter);
		startTest();
	}

	@Override
	protected void onPause() {
		super.onPause();
		logd("onPause()");

		// Resets to idle, stops listening and drops any pending tick, so a later resume starts a
		// fresh run.
		stopTest();
		unregisterReceiver(mReceiver);
		mHandler.removeCallbacks(mUpdateTimer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnStart:
			// In onResume, startTest calls doTest(false), so on a radio that is already enabled,
			// scanning starts only when this button is pressed.
			mStart = !mStart;
			if (mStart) {
				doTest(true);
			} else {
				stopTest();
			}
			break;
		case R.id.btnPass:
			stopTest();
			onOK();
			break;
		case R.id.btnFail:
			this.stopTest();
			onCancel();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns MAC address of the given interface name.
	 * 
	 * @param interfaceName
	 *            eth0, wlan0, ...
	 * @return mac address or empty string
	 */
	private String getMacAddress(String interfaceName) {
		String result = "";
		Process p = null;
		try {
			String prog = "cat /sys/class/net/" + interfaceName + "/address";
			p = Runtime.getRuntime().exec(prog);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String address = in.readLine();
			Logs.d(TAG, interfaceName + " address : " + address);
			if (address == null) {
				address = "";
			}

			// Trimming also removes a trailing carriage return. No output, or an IOException,
			// yields the empty string.
			result = address.toUpperCase().trim();

			in.close();

		} catch (IOException e) {
			Logs.e(TAG, "getMacAddress() IOException : " + e.toString());
		} finally {
			// Ends the process and closes its streams, the reader's too.
			if (p != null)
				p.destroy();
		}

		return result;
	}
}
