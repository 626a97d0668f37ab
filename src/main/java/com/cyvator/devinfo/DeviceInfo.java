/*
 * Maps each kind of device information to the Android system property key that holds it; MacLib
 * and Utility read and write that key, not the constant's name.
 */
package com.cyvator.devinfo;

public enum DeviceInfo {
	LAN1("devinfo.lan1macaddr"),
	LAN2("devinfo.lan2macaddr"),
	WIFI("devinfo.wlanmacaddr"),
	BLUETOOTH("devinfo.btmacaddr"),
	REVISION("devinfo.board.serial"),
	OEM_DATA0("devinfo.oem_user.data0"),
	OEM_DATA1("devinfo.oem_user.data1"),
	OEM_DATA2("devinfo.oem_user.data2"),
	OEM_DATA3("devinfo.oem_user.data3"),
	OEM_DATA4("devinfo.oem_user.data4"),
	OEM_DATA5("devinfo.oem_user.data5"),
	OEM_DATA6("devinfo.oem_user.data6"),
	OEM_DATA7("devinfo.oem_user.data7"),
	OEM_DATA8("devinfo.oem_user.data8"),
	OEM_DATA9("devinfo.oem_user.data9"),
	WIFI_COUNTRY_CCODE("devinfo.wifi_country.ccode"),
	WIFI_COUNTRY_REGREV("devinfo.wifi_country.regrev");

	private String mInfo;

	DeviceInfo(String info){
		mInfo = info;
	}

	/**
	 * Returning the key lets callers pass a constant straight to SystemProperties and show the key
	 * in logs.
	 */
	@Override
	public String toString() {
		return mInfo;
	}
}
