/*
 * Raises the window's brightness from 10% in steps of 35 once a second and then calls
 * queryTestResult. Values are percentages, clamped to 10..100 and mapped to window brightness
 * 0.1..1.0. Each resume restarts the ramp; a pause cancels it and leaves the screen at 70%.
 */
package com.evmenia.test;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.evmenia.tp08a53.R;

public class BacklightTest extends TestActivity {

	// variable declarations
	private final static String TAG = "Brightness";
	private int MIN_BKL_VALUE = 10;
	private int MAX_BKL_VALUE = 100;
	private int BKL_DEFAULT = 70;
	private int TIME_BKL_CHANGES = 1000;
	private int STEPS_BKL_CHANGES = 35;
	private int mBrightness = 0;
	
    final Handler mHandler = new Handler(); 
    Runnable mUpdateTimer = new Runnable() {
	    public void run() { updateTimerView(); }
    };
    
    // startup callback 
	@Override   
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brightness);
    }
	
	private void setBrightness(int val){

		// Clamps before storing, so mBrightness holds the value actually applied.
		if (val < MIN_BKL_VALUE)
			val = MIN_BKL_VALUE;
		else if (val > MAX_BKL_VALUE)
			val = MAX_BKL_VALUE;
		Log.d(TAG, "Set Brightness=" + val);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		float brightness = val / 100.0f;
		lp.screenBrightness = brightness;
		lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().setAttributes(lp);
		mBrightness = val;
	}
	
	private void updateTimerView() {
		// Trace: 10 becomes 45, then 80, then 115, which is clamped to 100; that ends the ramp
		// after three ticks.
		mBrightness += STEPS_BKL_CHANGES;
		setBrightness(mBrightness);
		if (mBrightness < MAX_BKL_VALUE)
			mHandler.postDelayed(mUpdateTimer, TIME_BKL_CHANGES);
		else			
			queryTestResult();
	}

    // OnResume callback
    @Override 
    protected void onResume() {
        super.onResume();
		setBrightness(MIN_BKL_VALUE);	
        mHandler.postDelayed(mUpdateTimer, TIME_BKL_CHANGES);
    }
    
    // OnPause callback
    @Override 
    protected void onPause() {
    	  super.onPause();
          // Removes the pending tick so the ramp can't run after a pause.
          mHandler.removeCallbacks(mUpdateTimer);
          setBrightness(BKL_DEFAULT);
    }


}
