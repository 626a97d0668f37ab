/*
 * Three test outcomes; TestActivity stores the ordinal and logs the status string.
 */
package com.evmenia.test;

public enum TestResult {
    TEST_RESULT_UNKNOWN("UNKNOWN"),
    TEST_RESULT_PASS("PASS"),
    TEST_RESULT_FAIL("FAIL");

    private String status;

    TestResult(String val) {
        status = val;
    }

    public String getStatus() {
        return status;
    }
}
