/*
 * Shows the device model, OS release, build display string and the Wi-Fi, Bluetooth and Ethernet
 * MAC addresses, and lets the operator pass or fail the test with two buttons. onCreate fills the
 * build fields once and writes them to the file log. onResume re-reads all three addresses each
 * time the screen comes back. The Wi-Fi and Bluetooth rows and their managers exist only when the
 * stored model value is 0. Reading an address may switch Wi-Fi on or ask the user to enable
 * Bluetooth, and refusing that request fails the test.
 */
package com.evmenia.test;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmenia.tp08a53.PreferenceFinder;
import com.evmenia.tp08a53.R;
import com.cyvator.MAC.MacLib;
import com.cyvator.devinfo.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemInfo extends TestActivity {
    private static final String TAG = SystemInfo.class.getSimpleName();

    private TextView[] mTxViews = new TextView[7]; // 0:Model name, 1:OS
    // version, 2:Build
    // NO, 3:WifiMAC,
    // 4:BTMAC,
    // 5:ETHMAC
    private WifiManager mWifiMgr;
    /**
     * Both flags are set together from the model preference and decide row visibility and whether
     * each manager is fetched.
     */
    private boolean mEnableWifi;
    private boolean mEnableBT;
    private BluetoothAdapter mBluetoothAdapter;
    private static final int WIFI_MAC = 3;
    private static final int BT_MAC = 4;
    private static final int ETH0_MAC = 5;
    private static final int REQUEST_ENABLE_BT = 1;
    private final MacLib mMac = new MacLib();
    /**
     * The pass button ends the test as passed; any other view using this listener, here the fail
     * button, ends it as failed.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.btnPass) {
                onOK();
            } else {
                onCancel();
            }
            return;
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so the two calls must stay paired; each
     * Bluetooth state-change broadcast is matched by its action string before its extra is read.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sysinfo);
        int nModelName = PreferenceFinder.getPrefsModelNameValue();
        // A model value of 0 enables both the Wi-Fi and the Bluetooth rows; any other value hides
        // both.
        mEnableBT = mEnableWifi = (nModelName == 0);

        Button btnPass = (Button) findViewById(R.id.btnPass);
        btnPass.setOnClickListener(mOnClickListener);
        btnPass.setFocusable(false);

        Button btnFail = (Button) findViewById(R.id.btnFail);
        btnFail.setOnClickListener(mOnClickListener);
        btnFail.setFocusable(false);

        mTxViews[0] = (TextView) findViewById(R.id.modelValue);
        mTxViews[1] = (TextView) findViewById(R.id.osValue);
        mTxViews[2] = (TextView) findViewById(R.id.buildVerValue);
        mTxViews[WIFI_MAC] = (TextView) findViewById(R.id.wifiMac);
        mTxViews[WIFI_MAC].setVisibility(mEnableWifi ? View.VISIBLE : View.GONE);
        findViewById(R.id.wifiMacAddr).setVisibility(mEnableWifi ? View.VISIBLE : View.GONE);

        mTxViews[BT_MAC] = (TextView) findViewById(R.id.btMac);
        mTxViews[BT_MAC].setVisibility(mEnableBT ? View.VISIBLE : View.GONE);
        findViewById(R.id.btMacAddr).setVisibility(mEnableBT ? View.VISIBLE : View.GONE);

        mTxViews[ETH0_MAC] = (TextView) findViewById(R.id.ethMac);

        // Each build field is shown and also written as its own line to the file log.
        mTxViews[0].setText(android.os.Build.MODEL);
        mLog.writeLine(android.os.Build.MODEL);

        mTxViews[1].setText(android.os.Build.VERSION.RELEASE);
        mLog.writeLine(android.os.Build.VERSION.RELEASE);

        mTxViews[2].setText(android.os.Build.DISPLAY);
        mLog.writeLine(android.os.Build.DISPLAY);

        // The null checks keep a manager that already exists. A manager is fetched only when its
        // row is enabled, and a device without Bluetooth gets a null adapter, in which case
        // updateBtAddr does nothing.
        if (mWifiMgr == null && mEnableWifi)
            mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (mBluetoothAdapter == null && mEnableBT)
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        // This runs on every resume, so the addresses are read again once the Bluetooth enable
        // request closes and this screen resumes.
        updateWifiMac();
        updateBtAddr();
        updateEthAddr(DeviceInfo.LAN1.ordinal());
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    private void updateEthAddr(int ordinal) {
        byte[] mac = mMac.readMac(DeviceInfo.LAN1);
        String strEthMac = null;
        if (mac != null)
            strEthMac = mMac.getMacAddress(mac);
        // A null byte array and a null formatted string both count as unavailable, shown in red.
        // An address that is found is shown dark and logged.
        final boolean sucess = (strEthMac != null);
        if (sucess) {
            mTxViews[ETH0_MAC].setText(strEthMac);
            mLog.writeLine(strEthMac);
            setTextColor(mTxViews[ETH0_MAC], true);
        } else {
            mTxViews[ETH0_MAC].setText(R.string.unavailable);
            mLog.writeLine(getString(R.string.unavailable));
            setTextColor(mTxViews[ETH0_MAC], false);
        }
    }

    private void updateBtAddr() {
        // Without an adapter the row is left as laid out.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                // The enable request is asynchronous, so the check just below may still see the
                // adapter off and show unavailable; the resume after the request closes reads the
                // address again.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            if (mBluetoothAdapter.isEnabled()) {
                String strAddr = "";
                // From API 23 the adapter no longer reports its real address, so on those releases
                // it is read from the secure setting instead.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    strAddr = mBluetoothAdapter.getAddress();
                } else {
                    strAddr = Settings.Secure.getString(getContentResolver(), "bluetooth_address");
                }
                mTxViews[BT_MAC].setText(strAddr);
                setTextColor(mTxViews[BT_MAC], true);
            } else {
                mTxViews[BT_MAC].setText(R.string.unavailable);
                setTextColor(mTxViews[BT_MAC], false);
            }
        }
    }

    /**
     * Dark text marks a value that was read; red marks one that could not be read.
     */
    private void setTextColor(TextView txView, boolean success) {
        if (txView != null) {
            if (success)
                txView.setTextColor(getResources().getColor(android.R.color.background_dark));
            else
                txView.setTextColor(getResources().getColor(R.color.solid_red));
        }
    }

    private void updateWifiMac() {
        boolean success = false;
        if (mWifiMgr != null) {
            // Turns Wi-Fi on when it is off before reading the connection info; the call does not
            // wait for the radio to come up.
            if (!mWifiMgr.isWifiEnabled())
                mWifiMgr.setWifiEnabled(true);
            WifiInfo wifiinfo = mWifiMgr.getConnectionInfo();
            if (wifiinfo != null) {
                String strMac = null;

                // Below API 23 WifiInfo supplies the address; from API 23 it is read from the
                // wlan0 sysfs file, and an empty result there counts as unavailable.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    strMac = wifiinfo.getMacAddress();
                else
                    strMac = getMacAddress("wlan0");

                success = (strMac != null && !strMac.isEmpty());
                if (success)
                    mTxViews[WIFI_MAC].setText(strMac);
                else
                    mTxViews[WIFI_MAC].setText(R.string.unavailable);
                setTextColor(mTxViews[WIFI_MAC], success);
            }
        } else {
            // Without a Wi-Fi manager the row shows unavailable in red, because success is still
            // false here.
            mTxViews[WIFI_MAC].setText(R.string.unavailable);
            setTextColor(mTxViews[WIFI_MAC], success);
        }
    }


    /**
     * Only the Bluetooth enable request is handled here: any result other than RESULT_OK fails the
     * whole test through onCancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode != Activity.RESULT_OK) {
                onCancel();
            }
        }
    }

    /**
     * Runs cat on the interface's sysfs address file and returns its first line upper-cased and
     * trimmed, e.g. "0a:1b:2c:3d:4e:5f " becomes "0A:1B:2C:3D:4E:5F". The result is "" when there
     * is no output or an IOException occurs.
     */
    private String getMacAddress(String interfaceName) {
        String mac = "";
        Process process = null;
        final String strCmd = "cat /sys/class/net/" + interfaceName + "/address";
        try {
            final Runtime runtime = Runtime.getRuntime();
            process = runtime.exec(strCmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = in.readLine();
            logd(interfaceName + " address : " + line);
            if (line != null)
                mac = line.toUpperCase().trim();
            in.close();
        } catch (IOException e) {
            loge("getMacAddress() IOException : " + e.toString());
        } finally {
            // Ends the process and closes its streams, the reader's too.
            if (process != null)
                process.destroy();
        }
        return mac;
    }
}
