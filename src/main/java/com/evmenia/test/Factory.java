/*
 * Reads the current test id from the launching intent, using -1 when absent, and passes it
 * straight to runNextTestItem on creation.
 */
package com.evmenia.test;

import android.content.Intent;
import android.os.Bundle;

import com.evmenia.tp08a53.Constants;

public class Factory extends TestActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the id of the current test item
        Intent intent = getIntent();
        int currentTestId = intent.getIntExtra(Constants.TEST_PACKAGE_ID, -1);

        runNextTestItem(currentTestId);
    }
}
