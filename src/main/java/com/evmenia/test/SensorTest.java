/*
 * Runs a sensor check screen that shows live readings from six device sensors and lets the
 * operator mark the check as passed or failed. onCreate looks up each default sensor and binds the
 * text views. onResume registers this activity as listener for all six and onPause unregisters it,
 * so readings arrive only between those two calls. Each event goes to onSensorChanged, which picks
 * the text view by sensor type and formats the first value to at most two decimals, while
 * accelerometer events keep all three axes in gravity. Gyroscope-type events instead pass their
 * first value through one of two step tables, chosen by a switch, that map a raw count to a
 * whole-degree number.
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
import android.widget.Switch;
import android.widget.TextView;

import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.R;

import java.text.DecimalFormat;

/**
 * Extends TestActivity, whose onOK and onCancel the two buttons call, and acts as the single
 * listener for every sensor event this screen receives.
 */
public class SensorTest extends TestActivity implements SensorEventListener {

    /**
     * Log tag, the simple class name, used by both table methods when they log the raw input they
     * were given.
     */
    private static final String TAG = SensorTest.class.getSimpleName();

    /**
     * Set in onCreate and used again in onResume and onPause, so those callbacks depend on
     * onCreate having run first, which the activity lifecycle ensures.
     */
    private SensorManager mSensorManager;
    /**
     * Each sensor field holds getDefaultSensor's result for one sensor type and can be null when
     * the device has no sensor of that type.
     */
    private Sensor mProximitySensor;
    private Sensor mLightSensor;
    private Sensor mHygrometerSensor;
    private Sensor mTemperatureSensor;
    private Sensor mGSensor;
    private Sensor mADCTemperatureSensor;

    /**
     * Its checked state picks the 24V table over the 12V one. It is read on each gyroscope-type
     * event, so toggling it takes effect on the next event without registering again.
     */
    private Switch mADCSwitch;
    /**
     * Output views, one per sensor, bound in onCreate and written only from onSensorChanged.
     */
    private TextView mADCTempSensorValue;
    private TextView mProximitySensorValue;
    private TextView mLightSensorValue;
    private TextView mI2CTempSensorValue;
    private TextView mHygrometerValue;
    private TextView mGSensorValue;

    /**
     * Last accelerometer x, y and z, all zero until the first accelerometer event arrives.
     * onCreate prints these zeros as the starting text of the G-sensor view.
     */
    private float[] gravity = new float[3];

    /**
     * One listener shared by both buttons, so it tells them apart by view id instead of by
     * listener instance.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only btnPass maps to onOK. Any other id, which here means btnFail, goes to onCancel.
            if (v.getId() == R.id.btnPass)
                onOK();
            else
                onCancel();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.sensor);

        // The six lookups below fix which sensor feeds each view: pressure drives the hygrometer
        // view and the gyroscope drives the ADC temperature view. These pairings match the cases
        // in onSensorChanged.
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        mHygrometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        mTemperatureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        mGSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mADCTemperatureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Each view is cast to its widget class, so each id must exist in the sensor layout with
        // that matching type.
        mADCSwitch = (Switch)findViewById(R.id.adc_switch);
        mADCTempSensorValue = (TextView)findViewById(R.id.adcTempSensorValue);
        mProximitySensorValue = (TextView)findViewById(R.id.proximitySensorValue);
        mLightSensorValue = (TextView)findViewById(R.id.lightSensorValue);
        mI2CTempSensorValue = (TextView)findViewById(R.id.i2cTemperatureValue);
        mHygrometerValue = (TextView)findViewById(R.id.hygrometerValue);
        mGSensorValue = (TextView)findViewById(R.id.gsensorValue);

        // Fills the view before any event arrives. The raw floats print with one decimal here, as
        // "X = 0.0", unlike the "#.##" format used once readings come in.
        mGSensorValue.setText("X = " + gravity[0] + "\n" + "Y = " + gravity[1] + "\n" + "Z = " + gravity[2]);

        Button btnPass = (Button) findViewById(R.id.btnPass);
        btnPass.setOnClickListener(mOnClickListener);
        // Both buttons are made non-focusable, so they do not take focus on their own.
        btnPass.setFocusable(false);

        Button btnFail = (Button) findViewById(R.id.btnFail);
        btnFail.setOnClickListener(mOnClickListener);
        btnFail.setFocusable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every sensor is registered at the normal delay with this same activity as listener.
        // onSensorChanged then tells the events apart by sensor type.
        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mHygrometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mTemperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mGSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mADCTemperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters this listener from all sensors in one call, balancing the six registrations
        // in onResume, so no events reach the views while the screen is paused.
        mSensorManager.unregisterListener(this);
    }

    /**
     * Accuracy changes are ignored. The shown values do not reflect sensor accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only values[0] is used for the single-value sensors and for the ADC tables. The
        // accelerometer case reads all three entries itself.
        float value = event.values[0];
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 9.80665 shows
        // as 9.81 and 3.0 shows as 3. A new formatter is built for every event.
        DecimalFormat df = new DecimalFormat ( "#.##" );

        // Sensor types without a case here fall to default, and their events are dropped without
        // any output.
        switch(event.sensor.getType()) {

            case Sensor.TYPE_ACCELEROMETER:

                // Copies the three axes into gravity before formatting, so the field holds the
                // latest reading even after the text is set.
                gravity[0] = event.values[0];
                gravity[1] = event.values[1];
                gravity[2] = event.values[2];

                // Example: axes 0.123, 9.80665 and -0.3 are shown as "X = 0.12", "Y = 9.81" and "Z
                // = -0.3" on three lines.
                mGSensorValue.setText("X = " + df.format(gravity[0]) + "\n" + "Y = " + df.format(gravity[1]) + "\n" + "Z = " + df.format(gravity[2]));
                break;

            // The first value of each gyroscope-type event is treated as a raw ADC count and
            // turned into a whole-degree number by one of the two tables below.
            case Sensor.TYPE_GYROSCOPE:
                int adcTemp;
                String adcTempValue;

                // Checked picks the 24V table and unchecked the 12V one. The label prefix shows
                // which table produced the number.
                if(mADCSwitch.isChecked()) {
                    adcTemp = adc24VTempTansfer(value);

                    // With the switch on, raw 400 lies in the 395 to 402 band, so the view shows
                    // "24V : 23, Raw Data : 400.0".
                    adcTempValue = "24V : " + String.valueOf(adcTemp) + ", Raw Data : " + value;
                } else {
                    adcTemp = adc12VTempTansfer(value);

                    // With the switch off, the same raw 400 falls in the 398 to 403 band of the
                    // 12V table and shows as "12V : 16, Raw Data : 400.0".
                    adcTempValue = "12V : " + String.valueOf(adcTemp) + ", Raw Data : " + value;
                }

                // Both branches write the same view, so it always shows only the most recent
                // conversion.
                mADCTempSensorValue.setText(adcTempValue);
                break;

            // Proximity, light, ambient temperature and pressure each show only their formatted
            // first value, with no unit attached.
            case Sensor.TYPE_PROXIMITY:
                mProximitySensorValue.setText(df.format(value));
                break;

            case Sensor.TYPE_LIGHT:
                mLightSensorValue.setText(df.format(value));
                break;

            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                mI2CTempSensorValue.setText(df.format(value));
                break;

            case Sensor.TYPE_PRESSURE:
                mHygrometerValue.setText(df.format(value));
                break;
            default:
                break;
        }
    }

	/*
	 * 24V 제품에 대한 분석값
	 * RAW 센서 값에 대한 온도 Transfer
	 */
    private int adc24VTempTansfer(float tempVal) {

        // Maps a raw count to a whole degree by testing bands from the highest count down. The
        // first matching branch wins, so higher counts give lower degrees. The input is logged
        // first on every call.
        Logs.d(TAG, "adcTempTansfer : " + tempVal);

        // This starting value is returned when no band matches, as for counts below 41. The 583 to
        // 588 band also returns -1.
        int tempValue = -1;

        // The top branch has no upper bound, so every count of 712 or more gives -55.
        // Single-threshold lines rely on the branches above having taken the larger counts: 711.5
        // fails 712, then matches 711 and gives -52.
        if(tempVal >= 712)    			tempValue = -55;
        else if(tempVal >= 711) 		tempValue = -52;
        else if(tempVal >= 710) 		tempValue = -50;
        else if(tempVal >= 709) 		tempValue = -48;
        else if(tempVal >= 708) 		tempValue = -46;
        else if(tempVal >= 707) 		tempValue = -45;
        else if(tempVal >= 706) 		tempValue = -43;
        else if(tempVal >= 705) 		tempValue = -42;
        else if(tempVal >= 704) 		tempValue = -41;
        else if(tempVal >= 703) 		tempValue = -40;
        else if(tempVal >= 702) 		tempValue = -39;
        else if(tempVal >= 701) 		tempValue = -38;
        else if(tempVal >= 700) 		tempValue = -37;
        else if(tempVal >= 699) 		tempValue = -36;
        else if(tempVal >= 698) 		tempValue = -35;
        else if(tempVal >= 696 && tempVal <= 697)   tempValue = -34;
        else if(tempVal >= 695)    		tempValue = -33;
        else if(tempVal >= 694)    		tempValue = -32;
        else if(tempVal >= 692 && tempVal <= 693)   tempValue = -31;
        else if(tempVal >= 690 && tempVal <= 691)   tempValue = -30;
        else if(tempVal >= 689)    		tempValue = -29;
        else if(tempVal >= 687 && tempVal <= 688)   tempValue = -28;
        else if(tempVal >= 685 && tempVal <= 686)   tempValue = -27;
        else if(tempVal >= 683 && tempVal <= 684)   tempValue = -26;
        else if(tempVal >= 680 && tempVal <= 682)   tempValue = -25;
        else if(tempVal >= 678 && tempVal <= 679)   tempValue = -24;
        else if(tempVal >= 676 && tempVal <= 677)   tempValue = -23;
        else if(tempVal >= 673 && tempVal <= 675)   tempValue = -22;
        else if(tempVal >= 670 && tempVal <= 672)   tempValue = -21;
        else if(tempVal >= 667 && tempVal <= 669)   tempValue = -20;
        else if(tempVal >= 665 && tempVal <= 666)   tempValue = -19;
        else if(tempVal >= 662 && tempVal <= 664)   tempValue = -18;
        else if(tempVal >= 659 && tempVal <= 661)   tempValue = -17;
        else if(tempVal >= 655 && tempVal <= 658)   tempValue = -16;
        else if(tempVal >= 651 && tempVal <= 654)   tempValue = -15;
        else if(tempVal >= 648 && tempVal <= 650)   tempValue = -14;
        else if(tempVal >= 644 && tempVal <= 647)   tempValue = -13;
        else if(tempVal >= 640 && tempVal <= 643)   tempValue = -12;
        else if(tempVal >= 635 && tempVal <= 639)   tempValue = -11;
        else if(tempVal >= 630 && tempVal <= 634)   tempValue = -10;
        else if(tempVal >= 626 && tempVal <= 629)   tempValue = -9;
        else if(tempVal >= 622 && tempVal <= 625)   tempValue = -8;
        else if(tempVal >= 617 && tempVal <= 621)   tempValue = -7;
        else if(tempVal >= 611 && tempVal <= 616)   tempValue = -6;
        else if(tempVal >= 605 && tempVal <= 610)   tempValue = -5;
        else if(tempVal >= 601 && tempVal <= 604)   tempValue = -4;
        else if(tempVal >= 595 && tempVal <= 600)   tempValue = -3;
        else if(tempVal >= 589 && tempVal <= 594)   tempValue = -2;
        else if(tempVal >= 583 && tempVal <= 588)   tempValue = -1;
        else if(tempVal >= 576 && tempVal <= 582)   tempValue = 0;
        else if(tempVal >= 570 && tempVal <= 575)   tempValue = 1;
        else if(tempVal >= 564 && tempVal <= 569)   tempValue = 2;
        else if(tempVal >= 557 && tempVal <= 563)  	tempValue = 3;
        else if(tempVal >= 550 && tempVal <= 556)  	tempValue = 4;
        else if(tempVal >= 542 && tempVal <= 549)  	tempValue = 5;
        else if(tempVal >= 535 && tempVal <= 541)  	tempValue = 6;
        else if(tempVal >= 528 && tempVal <= 534)  	tempValue = 7;
        else if(tempVal >= 521 && tempVal <= 527)  	tempValue = 8;
        else if(tempVal >= 513 && tempVal <= 520)  	tempValue = 9;
        else if(tempVal >= 504 && tempVal <= 512)  	tempValue = 10;
        else if(tempVal >= 497 && tempVal <= 503)  	tempValue = 11;
        else if(tempVal >= 489 && tempVal <= 496)  	tempValue = 12;
        else if(tempVal >= 481 && tempVal <= 488)  	tempValue = 13;
        else if(tempVal >= 472 && tempVal <= 480)  	tempValue = 14;
        else if(tempVal >= 463 && tempVal <= 471)  	tempValue = 15;
        else if(tempVal >= 455 && tempVal <= 462)  	tempValue = 16;
        else if(tempVal >= 447 && tempVal <= 454)  	tempValue = 17;
        else if(tempVal >= 438 && tempVal <= 446)  	tempValue = 18;
        else if(tempVal >= 429 && tempVal <= 437)  	tempValue = 19;
        else if(tempVal >= 419 && tempVal <= 428)  	tempValue = 20;
        else if(tempVal >= 412 && tempVal <= 418)  	tempValue = 21;
        else if(tempVal >= 403 && tempVal <= 411)  	tempValue = 22;
        else if(tempVal >= 395 && tempVal <= 402)  	tempValue = 23;
        else if(tempVal >= 385 && tempVal <= 394)  	tempValue = 24;
        else if(tempVal >= 376 && tempVal <= 384)  	tempValue = 25;
        else if(tempVal >= 368 && tempVal <= 375)  	tempValue = 26;
        else if(tempVal >= 359 && tempVal <= 367)  	tempValue = 27;
        else if(tempVal >= 351 && tempVal <= 358)  	tempValue = 28;
        else if(tempVal >= 342 && tempVal <= 350)  	tempValue = 29;
        else if(tempVal >= 332 && tempVal <= 341)  	tempValue = 30;
        else if(tempVal >= 325 && tempVal <= 331)  	tempValue = 31;
        else if(tempVal >= 317 && tempVal <= 324)  	tempValue = 32;
        else if(tempVal >= 308 && tempVal <= 316)  	tempValue = 33;
        else if(tempVal >= 300 && tempVal <= 307)  	tempValue = 34;
        else if(tempVal >= 291 && tempVal <= 299)  	tempValue = 35;
        else if(tempVal >= 284 && tempVal <= 290)  	tempValue = 36;
        else if(tempVal >= 276 && tempVal <= 283)  	tempValue = 37;
        else if(tempVal >= 268 && tempVal <= 275)  	tempValue = 38;
        else if(tempVal >= 260 && tempVal <= 267)  	tempValue = 39;
        else if(tempVal >= 252 && tempVal <= 259)  	tempValue = 40;
        else if(tempVal >= 245 && tempVal <= 251)  	tempValue = 41;
        else if(tempVal >= 239 && tempVal <= 244)  	tempValue = 42;
        else if(tempVal >= 232 && tempVal <= 238)  	tempValue = 43;
        else if(tempVal >= 224 && tempVal <= 231)  	tempValue = 44;
        else if(tempVal >= 217 && tempVal <= 223)  	tempValue = 45;
        else if(tempVal >= 211 && tempVal <= 216)  	tempValue = 46;
        else if(tempVal >= 205 && tempVal <= 210)  	tempValue = 47;
        else if(tempVal >= 198 && tempVal <= 204)  	tempValue = 48;
        else if(tempVal >= 192 && tempVal <= 197)  	tempValue = 49;
        else if(tempVal >= 185 && tempVal <= 191)  	tempValue = 50;
        else if(tempVal >= 180 && tempVal <= 184)  	tempValue = 51;
        else if(tempVal >= 175 && tempVal <= 179)  	tempValue = 52;
        else if(tempVal >= 169 && tempVal <= 174)  	tempValue = 53;
        else if(tempVal >= 163 && tempVal <= 168)  	tempValue = 54;
        else if(tempVal >= 158 && tempVal <= 162)  	tempValue = 55;
        else if(tempVal >= 153 && tempVal <= 157)  	tempValue = 56;
        else if(tempVal >= 148 && tempVal <= 152)  	tempValue = 57;
        else if(tempVal >= 143 && tempVal <= 147)  	tempValue = 58;
        else if(tempVal >= 139 && tempVal <= 142)  	tempValue = 59;
        else if(tempVal >= 134 && tempVal <= 138)  	tempValue = 60;
        else if(tempVal >= 130 && tempVal <= 133)  	tempValue = 61;
        else if(tempVal >= 125 && tempVal <= 129)  	tempValue = 62;
        else if(tempVal >= 121 && tempVal <= 124)  	tempValue = 63;
        else if(tempVal >= 117 && tempVal <= 120)  	tempValue = 64;
        else if(tempVal >= 113 && tempVal <= 116)  	tempValue = 65;
        else if(tempVal >= 110 && tempVal <= 112)  	tempValue = 66;
        else if(tempVal >= 106 && tempVal <= 109)  	tempValue = 67;
        else if(tempVal >= 103 && tempVal <= 105)  	tempValue = 68;
        else if(tempVal >= 99 && tempVal <= 102)   	tempValue = 69;
        else if(tempVal >= 95 && tempVal <= 98)    	tempValue = 70;
        else if(tempVal >= 81 && tempVal <= 94)    	tempValue = 75;
        else if(tempVal >= 68 && tempVal <= 80)    	tempValue = 85;
        else if(tempVal >= 58 && tempVal <= 67)    	tempValue = 90;
        else if(tempVal >= 49 && tempVal <= 57)    	tempValue = 95;
        else if(tempVal >= 41 && tempVal <= 48)    	tempValue = 100;

        // Example: raw 580 lies in the 576 to 582 band and returns 0, and raw 45 lies in the 41 to
        // 48 band and returns 100.
        return tempValue;
    }

    /*
     * 12V 제품에 대한 분석값
     * RAW 센서 값에 대한 온도 Transfer
     */
    private int adc12VTempTansfer(float tempVal) {

        // Uses the same logging and top-down band search as the 24V table, but with different
        // bands. The same reading gives a different degree: raw 580 gives -18 here, from the 578
        // to 580 band, but 0 on the 24V table.
        Logs.d(TAG, "adcTempTansfer : " + tempVal);

        // This starting value is returned when no band matches, as for counts below 36. The 510 to
        // 514 band also returns -1.
        int tempValue = -1;

        // Counts of 623 or more all give -55. Each later branch only sees counts below every
        // threshold tested above it.
        if(tempVal >= 623)    			tempValue = -55;
        else if(tempVal >= 622) 		tempValue = -54;
        else if(tempVal >= 621) 		tempValue = -51;
        else if(tempVal >= 620) 		tempValue = -49;
        else if(tempVal >= 619) 		tempValue = -47;
        else if(tempVal >= 618) 		tempValue = -45;
        else if(tempVal >= 617) 		tempValue = -43;
        else if(tempVal >= 616) 		tempValue = -42;
        else if(tempVal >= 615) 		tempValue = -40;
        else if(tempVal >= 614) 		tempValue = -39;
        else if(tempVal >= 613) 		tempValue = -38;
        else if(tempVal >= 612) 		tempValue = -37;
        else if(tempVal >= 611) 		tempValue = -36;
        else if(tempVal >= 610) 		tempValue = -35;
        else if(tempVal >= 609) 		tempValue = -34;
        else if(tempVal >= 608) 		tempValue = -33;
        else if(tempVal >= 606 && tempVal <= 697)   tempValue = -32;
        else if(tempVal >= 605)    		tempValue = -31;
        else if(tempVal >= 603)    		tempValue = -30;
        else if(tempVal >= 602)    		tempValue = -29;
        else if(tempVal >= 600 && tempVal <= 601)   tempValue = -28;
        else if(tempVal >= 599)    		tempValue = -27;
        else if(tempVal >= 597 && tempVal <= 598)   tempValue = -26;
        else if(tempVal >= 594 && tempVal <= 596)   tempValue = -25;
        else if(tempVal >= 593 && tempVal <= 593)   tempValue = -24;
        else if(tempVal >= 591 && tempVal <= 592)   tempValue = -23;
        else if(tempVal >= 588 && tempVal <= 590)   tempValue = -22;
        else if(tempVal >= 586 && tempVal <= 587)   tempValue = -21;
        else if(tempVal >= 583 && tempVal <= 585)   tempValue = -20;
        else if(tempVal >= 581 && tempVal <= 582)   tempValue = -19;
        else if(tempVal >= 578 && tempVal <= 580)   tempValue = -18;
        else if(tempVal >= 575 && tempVal <= 577)   tempValue = -17;
        else if(tempVal >= 572 && tempVal <= 574)   tempValue = -16;
        else if(tempVal >= 569 && tempVal <= 571)   tempValue = -15;
        else if(tempVal >= 566 && tempVal <= 568)   tempValue = -14;
        else if(tempVal >= 563 && tempVal <= 565)   tempValue = -13;
        else if(tempVal >= 559 && tempVal <= 562)   tempValue = -12;
        else if(tempVal >= 555 && tempVal <= 558)   tempValue = -11;
        else if(tempVal >= 551 && tempVal <= 554)   tempValue = -10;
        else if(tempVal >= 547 && tempVal <= 550)   tempValue = -9;
        else if(tempVal >= 543 && tempVal <= 546)   tempValue = -8;
        else if(tempVal >= 539 && tempVal <= 542)   tempValue = -7;
        else if(tempVal >= 534 && tempVal <= 538)   tempValue = -6;
        else if(tempVal >= 529 && tempVal <= 533)   tempValue = -5;
        else if(tempVal >= 525 && tempVal <= 528)   tempValue = -4;
        else if(tempVal >= 520 && tempVal <= 524)   tempValue = -3;
        else if(tempVal >= 515 && tempVal <= 519)   tempValue = -2;
        else if(tempVal >= 510 && tempVal <= 514)   tempValue = -1;
        else if(tempVal >= 503 && tempVal <= 509)   tempValue = 0;
        else if(tempVal >= 498 && tempVal <= 502)   tempValue = 1;
        else if(tempVal >= 493 && tempVal <= 497)   tempValue = 2;
        else if(tempVal >= 487 && tempVal <= 492)  	tempValue = 3;
        else if(tempVal >= 481 && tempVal <= 486)  	tempValue = 4;
        else if(tempVal >= 474 && tempVal <= 480)  	tempValue = 5;
        else if(tempVal >= 468 && tempVal <= 473)  	tempValue = 6;
        else if(tempVal >= 462 && tempVal <= 467)  	tempValue = 7;
        else if(tempVal >= 455 && tempVal <= 461)  	tempValue = 8;
        else if(tempVal >= 448 && tempVal <= 454)  	tempValue = 9;
        else if(tempVal >= 440 && tempVal <= 447)  	tempValue = 10;
        else if(tempVal >= 434 && tempVal <= 439)  	tempValue = 11;
        else if(tempVal >= 427 && tempVal <= 433)  	tempValue = 12;
        else if(tempVal >= 420 && tempVal <= 426)  	tempValue = 13;
        else if(tempVal >= 413 && tempVal <= 419)  	tempValue = 14;
        else if(tempVal >= 404 && tempVal <= 412)  	tempValue = 15;
        else if(tempVal >= 398 && tempVal <= 403)  	tempValue = 16;
        else if(tempVal >= 391 && tempVal <= 397)  	tempValue = 17;
        else if(tempVal >= 383 && tempVal <= 390)  	tempValue = 18;
        else if(tempVal >= 375 && tempVal <= 382)  	tempValue = 19;
        else if(tempVal >= 367 && tempVal <= 374)  	tempValue = 20;
        else if(tempVal >= 360 && tempVal <= 366)  	tempValue = 21;
        else if(tempVal >= 353 && tempVal <= 359)  	tempValue = 22;
        else if(tempVal >= 345 && tempVal <= 352)  	tempValue = 23;
        else if(tempVal >= 337 && tempVal <= 344)  	tempValue = 24;
        else if(tempVal >= 328 && tempVal <= 336)  	tempValue = 25;
        else if(tempVal >= 321 && tempVal <= 327)  	tempValue = 26;
        else if(tempVal >= 314 && tempVal <= 320)  	tempValue = 27;
        else if(tempVal >= 307 && tempVal <= 313)  	tempValue = 28;
        else if(tempVal >= 299 && tempVal <= 306)  	tempValue = 29;
        else if(tempVal >= 290 && tempVal <= 298)  	tempValue = 30;
        else if(tempVal >= 284 && tempVal <= 289)  	tempValue = 31;
        else if(tempVal >= 277 && tempVal <= 283)  	tempValue = 32;
        else if(tempVal >= 270 && tempVal <= 276)  	tempValue = 33;
        else if(tempVal >= 262 && tempVal <= 269)  	tempValue = 34;
        else if(tempVal >= 254 && tempVal <= 261)  	tempValue = 35;
        else if(tempVal >= 248 && tempVal <= 253)  	tempValue = 36;
        else if(tempVal >= 241 && tempVal <= 247)  	tempValue = 37;
        else if(tempVal >= 235 && tempVal <= 240)  	tempValue = 38;
        else if(tempVal >= 228 && tempVal <= 234)  	tempValue = 39;
        else if(tempVal >= 220 && tempVal <= 227)  	tempValue = 40;
        else if(tempVal >= 215 && tempVal <= 219)  	tempValue = 41;
        else if(tempVal >= 209 && tempVal <= 214)  	tempValue = 42;
        else if(tempVal >= 202 && tempVal <= 208)  	tempValue = 43;
        else if(tempVal >= 196 && tempVal <= 201)  	tempValue = 44;
        else if(tempVal >= 190 && tempVal <= 195)  	tempValue = 45;
        else if(tempVal >= 184 && tempVal <= 189)  	tempValue = 46;
        else if(tempVal >= 179 && tempVal <= 183)  	tempValue = 47;
        else if(tempVal >= 173 && tempVal <= 178)  	tempValue = 48;
        else if(tempVal >= 168 && tempVal <= 172)  	tempValue = 49;
        else if(tempVal >= 162 && tempVal <= 167)  	tempValue = 50;
        else if(tempVal >= 157 && tempVal <= 161)  	tempValue = 51;
        else if(tempVal >= 153 && tempVal <= 156)  	tempValue = 52;
        else if(tempVal >= 148 && tempVal <= 152)  	tempValue = 53;
        else if(tempVal >= 143 && tempVal <= 147)  	tempValue = 54;
        else if(tempVal >= 138 && tempVal <= 142)  	tempValue = 55;
        else if(tempVal >= 134 && tempVal <= 137)  	tempValue = 56;
        else if(tempVal >= 130 && tempVal <= 133)  	tempValue = 57;
        else if(tempVal >= 125 && tempVal <= 129)  	tempValue = 58;
        else if(tempVal >= 121 && tempVal <= 124)  	tempValue = 59;
        else if(tempVal >= 117 && tempVal <= 120)  	tempValue = 60;
        else if(tempVal >= 113 && tempVal <= 116)  	tempValue = 61;
        else if(tempVal >= 110 && tempVal <= 112)  	tempValue = 62;
        else if(tempVal >= 106 && tempVal <= 109)  	tempValue = 63;
        else if(tempVal >= 102 && tempVal <= 105)  	tempValue = 64;
        else if(tempVal >= 99 && tempVal <= 101)   	tempValue = 65;
        else if(tempVal >= 96 && tempVal <= 98)    	tempValue = 66;
        else if(tempVal >= 93 && tempVal <= 95)    	tempValue = 67;
        else if(tempVal >= 90 && tempVal <= 92)    	tempValue = 68;
        else if(tempVal >= 87 && tempVal <= 89)    	tempValue = 69;
        else if(tempVal >= 83 && tempVal <= 86)    	tempValue = 70;
        else if(tempVal >= 70 && tempVal <= 82)    	tempValue = 75;
        else if(tempVal >= 59 && tempVal <= 69)    	tempValue = 85;
        else if(tempVal >= 50 && tempVal <= 58)    	tempValue = 90;
        else if(tempVal >= 43 && tempVal <= 49)    	tempValue = 95;
        else if(tempVal >= 36 && tempVal <= 42)    	tempValue = 100;

        // Example: raw 165 lies in the 162 to 167 band and returns 50, and raw 40 lies in the 36
        // to 42 band and returns 100.
        return tempValue;
    }
}
