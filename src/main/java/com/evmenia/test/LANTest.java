/*
 * Checks the Ethernet port by reading the LAN1 MAC address and showing it with the eth0 IPv4
 * address. It also turns Wi-Fi off and offers a hint dialog whose extra button opens a test page
 * in a browser. The operator passes or fails with two buttons. A one-second Handler timer, started
 * in onResume, fails the test on its own if no choice is made in time. onPause stops that timer
 * and the next onResume starts it again from zero. If no MAC can be read, onCreate cancels before
 * any layout is set.
 */
package com.evmenia.test;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmenia.tp08a53.R;
import com.cyvator.MAC.MacLib;
import com.cyvator.devinfo.DeviceInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Test Ethernet interface and show its mac address
 *
 */
public class LANTest extends TestActivity {
	private static final String TAG = "LANTest";
	private TextView mMacAddr;
	private TextView mIpaddr;
	private TextView mMask;
	private TextView mGw;

	private final MacLib mMac = new MacLib();
	private WifiManager mWifiMgr;

	/**
	 * Ticks counted since the last startTimer, shared by startTimer and updateTimerView; with one
	 * tick per second the test times out about 21 seconds after resume.
	 */
	private int mOneSecondCounter;
	private Handler mHandler = new Handler();

	public static final String TEST_URL_TW = "http://eip.vendor.example";
	private static final String ETHERNET_SERVICE = "ethernet";
	

	private void updateTimerView() {
		logd("updateTimerView");
		
		mOneSecondCounter++;

		// The 21st call fails the test; each earlier call posts the next tick.
		if (mOneSecondCounter > 20)
		{
			toastMsg("Ethernet Connection Time out");
			onCancel();
		} else
			mHandler.postDelayed(mUpdateTimer, 1000);
	}

	/**
	 * Pending ticks are removed first so that a second call cannot leave two tick chains running,
	 * which would count twice as fast.
	 */
	private void startTimer() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimer);
			mOneSecondCounter = 0;
			mHandler.postDelayed(mUpdateTimer, 1000);  // 1 sec.
		}
	}

	private void stopTimer() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimer);
		}
	}

	/**
	 * Each run is one tick, and updateTimerView decides whether to post the next one.
	 */
	private Runnable mUpdateTimer = new Runnable() {
		public void run() {
			updateTimerView();
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnPass) {
				onOK();
			} else {
				onCancel();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		byte[] eth = mMac.readMac(DeviceInfo.LAN1);
		
		if (eth == null) {
			loge("MAC not found");
			toastMsg("eth0 MAC unavailable !");
			onCancel();
		} else {
			// Sets content to main view.
			setContentView(R.layout.lan_mac);

			mMacAddr = (TextView) findViewById(R.id.ethMac);
			mMacAddr.setText(mMac.getMacAddress(eth));

			mIpaddr = (TextView) findViewById(R.id.ipaddr_txtview);
			mGw = (TextView) findViewById(R.id.eth_gw_txtview);
			mMask = (TextView) findViewById(R.id.netmask_txtview);
			// Only the IPv4 address of the interface named eth0 is shown, and the text is empty
			// when it has none.
			mIpaddr.setText(getIPAddress("eth0", true)); 
			
			Button btn;

	        btn = (Button) findViewById(R.id.btnPass);
	        btn.setOnClickListener(mOnClickListener);
	        btn.setFocusable(false);

	        btn = (Button) findViewById(R.id.btnFail);
	        btn.setOnClickListener(mOnClickListener);
	        btn.setFocusable(false);
			
			// Wi-Fi is turned off before the active network is checked below, so a Wi-Fi link is
			// not what that check finds.
			stopWifiAndDataConnection(); 

			final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connMgr != null) {
				NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
				// The active network counts only if it is Ethernet and connected; the same hint
				// dialog is shown in both branches, and only the connected case is logged.
				if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_ETHERNET
						&& activeInfo.isConnected()) {
					logd("Ethernet is active");
					hintDialog(R.string.hintLAN2);  // Connected. test the url on browser
				} else
					hintDialog(R.string.hintLAN2);  // Take few seconds to connected. test the url on browser

			}


		}
	}
	
	
	/**
	 * Override this method to open up hint dialog's extra
	 * button
	 */
	@Override
	protected void onHintBtn() {
		  // Runs when the hint dialog's extra button is pressed; ACTION_VIEW with an http URI lets
		  // the system choose a browser for the test page.
		  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TEST_URL_TW));
		  startActivity(browserIntent);
	}
	

	private boolean stopWifiAndDataConnection() {
		boolean rc = false;
		
		// Wi-Fi is disabled only on the first call, because later calls find mWifiMgr already set
		// and skip this block.
		if (mWifiMgr == null) {
			mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			if (mWifiMgr != null && mWifiMgr.isWifiEnabled())
				mWifiMgr.setWifiEnabled(false);
		}
		return rc;
	}

	@Override
	protected void onStart() {
		super.onStart();

		logd("onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		logd("onResume()");
		startTimer();
	}

	@Override
	public void onPause() {
		super.onPause();

		logd("onPause()");
		
		// Stopping the tick chain here keeps a paused test from timing out, and onResume restarts
		// it with a fresh count.
		if (mHandler != null)
			mHandler.removeCallbacks(mUpdateTimer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		logd("onDestroy()");
	}

	/**
	 * Get IP address of the given non-loopback interface
	 * 
	 * @param iface
	 *            interface name, or null for any interface
	 * @param useIPv4
	 *            true=return ipv4, false=return ipv6
	 * @return address or empty string
	 */
	private static String getIPAddress(String iface, boolean useIPv4) {
		// Walks every interface, skips any whose name differs from iface (ignoring case), and
		// returns the first non-loopback address of the requested family. Any exception, such as a
		// failure listing the interfaces, ends the search with an empty string.
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (iface != null && !intf.getName().equalsIgnoreCase(iface))
					continue;
				List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						// Upper-casing affects only the hex letters and zone names of IPv6 text,
						// since IPv4 text has no letters.
						String sAddr = addr.getHostAddress().toUpperCase(Locale.getDefault());
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								// For example, "fe80::1%eth0" becomes FE80::1%ETH0 after
								// upper-casing and is returned as FE80::1.
								int delim = sAddr.indexOf('%'); // drop ip6 zone
																// suffix
								return delim < 0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

}
