/*
 * Hands the test straight to MemoryTest with SD-card media and this test's name, expecting its
 * result under GET_TEST_RESULT.
 */
package com.evmenia.test;

import android.content.Intent;
import android.os.Bundle;

public class SDCardTest extends TestActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = new Intent(getApplication(), MemoryTest.class);
		i.putExtra(MemoryTest.TESTMEDIA, MemoryTest.TEST_SDCARD);
		i.putExtra(MemoryTest.TESTNAME, getTestName());
		startActivityForResult(i, GET_TEST_RESULT);
	}

}
