/*
 * Hands off at once to AudioTest, requesting the earphone speaker-and-microphone media and passing
 * this test's name, and waits for its result under GET_TEST_RESULT.
 */
package com.evmenia.test;

import android.content.Intent;
import android.os.Bundle;

public class EarPhoneTest extends TestActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = new Intent(getApplication(), AudioTest.class);
        it.putExtra(AudioTest.TESTMEDIA, AudioTest.SPEAKER_AND_MICROPHONE_EARPHONE);
        it.putExtra(AudioTest.TESTNAME, getTestName()); // test name
        startActivityForResult(it, GET_TEST_RESULT);
    }
}
