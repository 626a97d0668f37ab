/*
 * A test screen made of a single full-screen view that asks for the test result on any touch.
 */
package com.evmenia.test;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * One full-screen view; a touch on it asks for the test result.
 */
public class TouchTest extends TestActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = new View(this);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				queryTestResult();
				// Consuming the event keeps the rest of the gesture coming here, so each move and
				// lift asks for the result again.
				return true;
			}
		});
		setContentView(view);
	}
}
