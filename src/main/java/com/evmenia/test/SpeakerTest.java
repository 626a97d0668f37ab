/*
 * Raises the music stream to its maximum volume, then launches AudioTest to play mono audio under
 * this test's name; the child's reply decides the result.
 */
package com.evmenia.test;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

public class SpeakerTest extends TestActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		final int maxVol = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Flag 0 changes the volume without showing the system volume UI.
		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
		Intent intent = new Intent(getApplication(), AudioTest.class);
		intent.putExtra(AudioTest.TESTMEDIA, AudioTest.PLAY_MONO_AUDIO);
		intent.putExtra(AudioTest.TESTNAME, getTestName());
		// With GET_TEST_RESULT the base class handles the returned pass or fail action.
		startActivityForResult(intent, GET_TEST_RESULT);
	}
}
