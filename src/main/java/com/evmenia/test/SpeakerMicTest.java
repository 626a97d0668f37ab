/*
 * Launches AudioTest in speaker-and-microphone mode under this test's name, and lets the base
 * class turn the returned action into pass or fail.
 */
package com.evmenia.test;

import android.content.Intent;
import android.os.Bundle;

public class SpeakerMicTest extends TestActivity {
	private static final String TAG = SpeakerMicTest.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(getApplication(), AudioTest.class);
		intent.putExtra(AudioTest.TESTMEDIA, AudioTest.SPEAKER_AND_MICROPHONE);
		intent.putExtra(AudioTest.TESTNAME, getTestName());
		startActivityForResult(intent, GET_TEST_RESULT);
	}
}
