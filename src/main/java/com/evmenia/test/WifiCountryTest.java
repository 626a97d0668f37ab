/*
 * Decides pass or fail as soon as it is created, by comparing the stored Wi-Fi country code with
 * DE, ignoring case, then shows the code and the resulting status in a toast.
 */
package com.evmenia.test;

import android.os.Bundle;

import com.cyvator.devinfo.DeviceInfo;
import com.cyvator.devinfo.Utility;

public class WifiCountryTest extends TestActivity {
	private static final String TAG = WifiCountryTest.class.getSimpleName();

	private final static String WIFI_COUNTRY_CODE = "DE";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		String country = Utility.loadDeviceInfo(DeviceInfo.WIFI_COUNTRY_CCODE
				.toString());
		this.logd("country : " + country);

		if (country.equalsIgnoreCase(WifiCountryTest.WIFI_COUNTRY_CODE))
			onOK();
		else
			onCancel();
		// This runs after onOK or onCancel, so the toast reads mTestResult's status as that call
		// left it.
		this.toastMsg("Get Wi-Fi country code : " + country + ", result : "
				+ this.mTestResult.getStatus());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
