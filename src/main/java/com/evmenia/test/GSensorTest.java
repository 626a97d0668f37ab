/*
 * Shows live accelerometer readings, one text view per axis, and lets the operator pass or fail
 * the test by hand. onCreate looks up the sensor service, the default accelerometer and the three
 * views. onResume registers this activity as the listener and onPause unregisters it, so readings
 * arrive only while the screen is in the foreground. Each accelerometer event is copied into
 * mAccelerometer and then written out by updateUI.
 */
package com.evmenia.test;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmenia.tp08a53.R;

/**
 * Display the G-sensor sensor changes in the UI
 */
public class GSensorTest extends TestActivity implements SensorEventListener {

	/**
	 * Number of axes shown; it fixes the size of both arrays below and the loop bound in updateUI.
	 */
	public static final int		MAX_AXIS			= 3;

	/**
	 * Accelerometer latest vector values
	 */
	private float[]				mAccelerometer 		= new float[MAX_AXIS];
	
    /**
     * Entries 0, 1 and 2 show the first, second and third event value, in that order.
     */
    private TextView[]			mTxViews			= new TextView[MAX_AXIS];

	private Sensor mGSensor; 
	private SensorManager mSensorManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets content to main view.
		setContentView(R.layout.gsensor);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mGSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mTxViews[0] = (TextView) findViewById(R.id.SensorValue1);
		mTxViews[1] = (TextView) findViewById(R.id.SensorValue2);
		mTxViews[2] = (TextView) findViewById(R.id.SensorValue3);
		
        Button btn;

        btn = (Button) findViewById(R.id.btnPass);
        btn.setOnClickListener(mOnClickListener);
        btn.setFocusable(false);

        btn = (Button) findViewById(R.id.btnFail);
        btn.setOnClickListener(mOnClickListener);
        btn.setFocusable(false);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// SENSOR_DELAY_UI asks for a delivery rate suited to screen updates rather than the
		// fastest rate the sensor offers.
		mSensorManager.registerListener(this, mGSensor, SensorManager.SENSOR_DELAY_UI);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		mSensorManager.unregisterListener(this);
	}


	/**
	 * Needs at least MAX_AXIS values; a first-axis reading of 9.81 shows as "9.81 m/s^2".
	 */
	public void updateUI(float[] value) {
		
		for (int i = 0; i < MAX_AXIS; i++) {
			mTxViews[i].setText(String.valueOf(value[i]) + " m/s^2");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.hardware.SensorEventListener#onSensorChanged(android.hardware
	 * .SensorEvent)
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean needUpdate = false;

		// Only accelerometer events refresh the display; an event from any other sensor leaves
		// both the array and the text unchanged.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			for (int i = 0; i < mAccelerometer.length; i++) {
				mAccelerometer[i] = event.values[i];
			}
			needUpdate = true;
		}

		if (needUpdate) {
			updateUI(mAccelerometer);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.hardware.SensorEventListener#onAccuracyChanged(android.hardware
	 * .Sensor, int)
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	
	private View.OnClickListener	mOnClickListener	= new View.OnClickListener()
												{

													@Override
													public void onClick(View v)
													{
														int id = v.getId();

														// Any click that is not on the pass button counts as
														// a fail.
														if (id == R.id.btnPass)
														{
															onOK();
														}
														else // R.id.btnFail
														{
															onCancel();
														}
													}
												};

}
