/*
 * Opens MemoryTest when created, passing TEST_USBDISK1 as the medium and this test's name, and
 * starts it for a result under GET_TEST_RESULT.
 */
package com.evmenia.test;

import android.content.Intent;
import android.os.Bundle;

public class USBDisk1Test extends TestActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent i = new Intent(this, MemoryTest.class);
		i.putExtra(MemoryTest.TESTMEDIA, MemoryTest.TEST_USBDISK1);
		i.putExtra(MemoryTest.TESTNAME, getTestName());

		startActivityForResult(i, GET_TEST_RESULT);
	}
}
