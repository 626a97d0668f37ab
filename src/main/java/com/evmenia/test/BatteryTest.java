/*
 * Shows the battery charge percentage, charging and plug state, and temperature from
 * ACTION_BATTERY_CHANGED broadcasts. The receiver is registered only between onResume and onPause.
 * The Pass and Fail buttons report the result through onOK and onCancel.
 */
package com.evmenia.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmenia.tp08a53.R;

public class BatteryTest extends TestActivity {
    private TextView mBatteryLevel;
    private TextView mBattTemperature;
    private IntentFilter mBatteryLevelFilter;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                String strBattStatus = null;
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = 0;
                // Missing or invalid extras leave the level at 0; otherwise 45 of a scale of 50
                // gives 45 * 100 / 50 = 90.
                if (rawlevel >= 0 && scale > 0) {
                    level = (rawlevel * 100) / scale;
                }
                int status = intent.getIntExtra("status", -1);
                int chargePlug = intent.getIntExtra("plugged",-1);
                // Builds text such as "90% - " followed by the status words from getBatteryStatus.
                strBattStatus = String.format("%d%% - %s", level, getBatteryStatus(status, chargePlug));
                mBatteryLevel.setText(strBattStatus);

                // get battery temperature sensor (reported in tenths of a degree)
                int temp = intent.getIntExtra("temperature", 0);
                // The extra is in tenths of a degree: 315 gives 31.5; a missing extra shows 0.0.
                float ftTemp = (float)temp/10;
                String strTemp = String.format("%.1f \u00b0C", ftTemp);
                mBattTemperature.setText(strTemp);
            }
        }
    };

    // startup callback
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_status);

        mBatteryLevel = (TextView) findViewById(R.id.battLevelValue);
        mBattTemperature = (TextView) findViewById(R.id.battTempValue);

        Button passBtn = (Button) findViewById(R.id.btnPass);
        passBtn.setOnClickListener(mOnClickListener);
        passBtn.setFocusable(false);

        Button failBtn = (Button) findViewById(R.id.btnFail);
        failBtn.setOnClickListener(mOnClickListener);
        failBtn.setFocusable(false);

        mBatteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }

    /**
     * Starts with "charging" or "full" only for those two status values, then adds the plug state:
     * charging on AC gives the charging label, a space and the AC label.
     */
    private String getBatteryStatus(int status, int chargePlug) {
        StringBuilder sb = new StringBuilder();
        switch(status) {
        case BatteryManager.BATTERY_STATUS_CHARGING:
            sb.append(getString(R.string.batt_charging));
            break;
        case BatteryManager.BATTERY_STATUS_FULL:
            sb.append(getString(R.string.batt_charged_full));
            break;
        }

        // Check if external power is plugged
        if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
            sb.append(" ");
            sb.append(getString(R.string.batt_plugged_usb));
        } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
            sb.append(" ");
            sb.append(getString(R.string.batt_plugged_ac));
        } else {
            // Any other plug value, including the -1 default, appends the discharging label with
            // no leading space.
            sb.append(getString(R.string.batt_discharging));
        }

        return sb.toString();
    }

	private void registerBatteryLevel() {
	    // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current values
	    // at once.
	    registerReceiver(mReceiver, mBatteryLevelFilter);
	}

    @Override
    public void onResume() {
        super.onResume();
        registerBatteryLevel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no updates arrive while the activity is paused.
        unregisterReceiver(mReceiver);
    }
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Any id other than Pass, here only the Fail button, counts as a failure.
            if (v.getId() == R.id.btnPass) {
                onOK();
            } else {
                onCancel();
            }
        }
    };	
}
