/*
 * Shared string keys, result tokens and numeric ids passed between the activities through intent
 * extras, list-row maps and preferences. MainTestActivity compares KEY_ACTIVITY and KEY_FACTORY
 * with a target class's simple name to tell folder rows from test rows. It also compares a
 * finished test's result intent action with the TEST_STR_RESULT values. MESMainActivity matches
 * the station names and the OK token case-insensitively against the server reply.
 */
package com.evmenia.tp08a53;

public class Constants {
    public static final String TEST_NAME = "test_name";
    public static final String TEST_PACKAGE_ID = "com.cyvator.test.ID";
    public static final String TEST_PACKAGE_PATH = "com.cyvator.test.Path";

    public static final String TEST_STR_RESULT_FAIL = "testFail";
    public static final String TEST_STR_RESULT_PASS = "testPass";
    public static final String TEST_STR_RESULT_NONE = "testNone";

    public static final String KEY_TITLE = "title";
    public static final String KEY_RESULT = "result";
    public static final String KEY_INTENT = "intent";
    public static final String KEY_FACTORY = "Factory";
    public static final String KEY_ACTIVITY = "MainTestActivity";
    public static final String KEY_ICON = "icon";

    public static final int FAILED_TOLERANT_VALUE = 3;
    /**
     * Float division, so this evaluates to 0.01 rather than 0.
     */
    public static final float FAILED_TOLERANT_PERCENTAGE = 1f / 100f;
    public static final int OSEC = 1000;

    public static final String PREFS_MODEL_NAME = "prefs_model_name";
    public static final String PREFS_TEST_RESULT = "prefs_result";

    public static final String PREF_DEVICE_SERIALNO = "pref_device_serialno";
    public static final String PREF_TEST_COUNTER = "pref_test_counter";
    public static final String PREF_TEST_CONFIG = "pref_test_counter";

    /**
     * Module ids: MainTestActivity titles 0 as System Test and 1 as Board Test.
     */
    public static final int SYSTEM_TEST_MODULE = 0;
    public static final int BOARD_TEST_MODULE = 1;

    public static final String TEST_LOG_PATH = "log_path";
    public static final String TEST_MODEL_NAME = "model_name";
    public static final String TEST_TYPE_NAME = "test_name";
    public static final String PREFS_TEST_LOG_PATH = "prefs_path";

    public static final String PREF_AUTO_RUN_MES = "pref_auto_run_mes";

    public static final String MES_SERIAL_RESULT_OK = "OK";
    public static final String MES_SERIAL_RESULT_NG = "NG";

    public static final String BURN_IN_LOG_PATH = "BURN";
    public static final String FUNCTION_TEST_LOG_PATH = "AT-2";
    public static final String BURN_TEST_LOG_PATH = "BURN-TEST";
    /**
     * Stored model values; TP08A53_2GB_NW_B works out to 0 + 1 = 1, which matches the Model enum
     * ordinals.
     */
    public static final int TP08A53_2GB_B = 0;
    public static final int TP08A53_2GB_NW_B = SYSTEM_TEST_MODULE + 1;
}
