/*
 * Stores and reads the test app's settings in Android SharedPreferences files: the auto-run flag,
 * the test counter, per-test results, the device serial number, the log path and the chosen model.
 * The singleton only saves a Context into a static field. The static accessors then reopen a named
 * private preferences file on each call and read, write or remove one key. So getInstance must run
 * once before any accessor, as TestMainActivity.onCreate does with the application context. Writes
 * use apply(), so the new value is in memory at once and reaches disk in the background.
 */
package com.evmenia.tp08a53;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceFinder {
	private static PreferenceFinder instance = null;
	/**
	 * Static and set only by the constructor, yet every static accessor dereferences it; before
	 * the first getInstance call any accessor throws NullPointerException.
	 */
	private static Context mContext = null;

	private PreferenceFinder(Context context) {
		mContext = context;

	}

	/**
	 * Synchronized so two threads cannot both create the instance; the context from the first call
	 * is kept and contexts passed later are ignored.
	 */
	public static synchronized PreferenceFinder getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceFinder(context);
		}
		return instance;
	}

	private static SharedPreferences getPrefsSerialNumber() {
		// Each call asks the framework for the file by name in MODE_PRIVATE; the framework caches
		// one SharedPreferences object per name, so reopening it on every access is cheap.
		return mContext.getSharedPreferences(
				Constants.PREF_DEVICE_SERIALNO,
				Context.MODE_PRIVATE);
	}
	private static SharedPreferences getPrefsLogPath() {
		return mContext.getSharedPreferences(
				Constants.PREFS_TEST_LOG_PATH,
				Context.MODE_PRIVATE);
	}
	private static SharedPreferences getPrefsTestResult() {
		return mContext.getSharedPreferences(Constants.PREFS_TEST_RESULT,
				Context.MODE_PRIVATE);
	}

	private static SharedPreferences getPrefsTestConfig() {
		return mContext.getSharedPreferences(
				Constants.PREF_TEST_CONFIG,
				Context.MODE_PRIVATE);
	}
	
	private static SharedPreferences getPrefsModelName() {
		   return mContext.getSharedPreferences(Constants.PREFS_MODEL_NAME,
				   Context.MODE_PRIVATE);
	  }

	public static void storagePrefsString(SharedPreferences prefs, String key,
			String value) {
		// apply() changes the in-memory map before it returns, so a read right after sees the new
		// value even though the disk write is still pending.
		prefs.edit().putString(key, value).apply();
	}

	public static void storagePrefsBoolean(SharedPreferences prefs, String key,
			boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public static void storagePrefsInt(SharedPreferences prefs, String key,
			int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public static void removePrefs(SharedPreferences prefs, String key) {
		prefs.edit().remove(key).apply();
	}

	public static String getPrefsStringValue(SharedPreferences prefs,
			String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public static int getPrefsIntValue(SharedPreferences prefs, String key,
			int defValue) {
		return prefs.getInt(key, defValue);
	}

	public static boolean getPrefsBooleanValue(SharedPreferences prefs,
			String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public static boolean getPrefsAutoRunMESValue() {
		return getPrefsBooleanValue(getPrefsTestConfig(),
				Constants.PREF_AUTO_RUN_MES, false);
	}

	public static void storagePrefsAutoRunMES(boolean value) {
		storagePrefsBoolean(getPrefsTestConfig(),
				Constants.PREF_AUTO_RUN_MES, value);
	}

	public static void clearPrefsAutoRunMES() {
		getPrefsTestConfig().edit()
				.remove(Constants.PREF_AUTO_RUN_MES).apply();
	}

	/**
	 * The default of -1 tells a test that never stored a result apart from any stored value.
	 */
	public static int getPrefsTestResultValue(String key) {
		return getPrefsIntValue(getPrefsTestResult(), key, -1);
	}

	public static void storagePrefsTestResult(String key, int value) {
		storagePrefsInt(getPrefsTestResult(), key, value);
	}

	public static void clearPrefsTestResult() {
		// clear() drops every key in the results file, not a single test's result.
		getPrefsTestResult().edit().clear().apply();
	}

	public static String getPrefsTestConfigValue() {
		// The counter is kept as a string; when the key is absent this returns "4".
		return getPrefsStringValue(getPrefsTestConfig(), Constants.PREF_TEST_COUNTER, "4");
	}

	public static void storagePrefsTestConfig(String value) {
		storagePrefsString(getPrefsTestConfig(), Constants.PREF_TEST_COUNTER, value);
	}

	public static void clearPrefsTestConfig() {
		// Removes only the counter key, so the auto-run flag and the serial number in the same
		// file stay.
		removePrefs(getPrefsTestConfig(), Constants.PREF_TEST_COUNTER);
	}
	
	public static String getPrefsDeviceSerialNoValue() {
		// The serial number is kept in the test-config file, keyed by the same constant that also
		// names the file opened by getPrefsSerialNumber; these three accessors read and write the
		// test-config file.
		return getPrefsStringValue(getPrefsTestConfig(), Constants.PREF_DEVICE_SERIALNO, "");
	}

	public static void storagePrefsDeviceSerialNo(String value) {
		storagePrefsString(getPrefsTestConfig(), Constants.PREF_DEVICE_SERIALNO, value);
	}

	public static void clearPrefsDeviceSerialNo() {
		removePrefs(getPrefsTestConfig(), Constants.PREF_DEVICE_SERIALNO);
	}

	public static String getPrefsLogPathValue() {
		return getPrefsStringValue(getPrefsLogPath(), Constants.TEST_LOG_PATH, "");
	}

	public static void storagePrefsLogPathValue(String value) {
		storagePrefsString(getPrefsLogPath(), Constants.TEST_LOG_PATH, value);
	}

	public static void clearPrefsLogPathValue() {
		// Clears the whole log-path file, which removes the stored path.
		getPrefsLogPath().edit().clear().apply();
	}
	
	/**
	 * -1 when no model has been chosen. TestMainActivity stores 0, 1, or -1 for an unknown button;
	 * MESMainActivity stores the ordinal of the Model that MES names.
	 */
	public static int getPrefsModelNameValue(){
		// The same constant is used both as the file name and as the key inside it.
		return getPrefsIntValue(getPrefsModelName(), Constants.PREFS_MODEL_NAME, -1);
	}
	
	public static void storagePrefsModelNameValue(int value){
		storagePrefsInt(getPrefsModelName(), Constants.PREFS_MODEL_NAME, value);
	}
	
	public static void clearPrefsModelNameValue(){
		// Clearing the file makes the next getPrefsModelNameValue call return -1.
		getPrefsModelName().edit().clear().apply();
	}
}
