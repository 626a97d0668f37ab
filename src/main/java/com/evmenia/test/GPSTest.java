/*
 * Checks GPS reception by counting location fixes whose longitude and latitude are both non-zero:
 * the third fix calls onOK, while 30 seconds without three fixes stop the run and ask whether to
 * try again. On resume it confirms through Settings that the GPS provider is on. It then registers
 * for GPS status and location updates and moves through a small state machine of checking,
 * receiving, complete and idle. A one-second handler tick drives the progress bar and the timeout,
 * and each counted fix is appended to the reception box. Pausing stops the tick and unregisters
 * both listeners.
 */
package com.evmenia.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmenia.tp08a53.R;

import java.util.Locale;

public class GPSTest extends TestActivity implements View.OnClickListener, GpsStatus.Listener {

	private static final String TAG = "GPSTest";

	// internal states
	public static final int IDLE_STATE = 0;
	/**
	 * setState moves between these, and signalStateChanged reacts once per real change; a tick
	 * that begins in IDLE or TEST_COMPLETE is not rescheduled.
	 */
	public static final int CHECKING_GPS_STATE = 1;
	public static final int RECEIVING_DATA_STATE = 2;
	public static final int TEST_COMPLETE_STATE = 3;

	/**
	 * Also serves as the progress bar maximum, since the bar gains one step per one-second tick.
	 */
	public static final int MAX_TEST_TIME = 30; // Times out after 30 seconds.
	/**
	 * Compared with ==, so fixes after the third do not trigger completion again.
	 */
	public static final int MIN_TEST_LOCATION = 3;

	private TextView tx;

	private Button passBtn;
	private Button failBtn;
	private Button noneBtn;
	private Button clearBtn;
	private EditText mReception;

	private boolean mStart;
	private LocationManager mLocationMgr;
	private ProgressBar progressBar;
	int mGeoCounts;
	long mStartTestTime = 0;
	int mTestDuration = 0;
	int mState = IDLE_STATE;

	final Handler mHandler = new Handler();
	Runnable mUpdateTimer = new Runnable() {
		public void run() {
			updateTimerView();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps);

		tx = (TextView) findViewById(R.id.hint);
		mReception = (EditText) findViewById(R.id.EditTextReception);

		mReception.setFocusable(false);

		passBtn = (Button) findViewById(R.id.btnPass);
		passBtn.setOnClickListener(this);
		// The pass button starts hidden and nothing here shows it, so in this code onOK is reached
		// through the third fix.
		passBtn.setVisibility(View.INVISIBLE);
		failBtn = (Button) findViewById(R.id.btnFail);
		failBtn.setOnClickListener(this);
		noneBtn = (Button) findViewById(R.id.btnNone);
		noneBtn.setOnClickListener(this);
		clearBtn = (Button) findViewById(R.id.btnClear);
		clearBtn.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

	}

	/**
	 * Opens the system location settings screen so GPS can be switched on.
	 */
	@Override
	protected void onHintBtn() {
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	private boolean checkGpsStatus() {
		// check gps status
		boolean bRet = false;
		// When the provider is off, hintDialog shows str_gpsNotEnabled and onResume does not start
		// the test.
		boolean gpsStatus = Settings.Secure.isLocationProviderEnabled(
				getBaseContext().getContentResolver(),
				LocationManager.GPS_PROVIDER);

		if(gpsStatus) {
			Log.d(TAG, "GPS: ON");
			bRet = true;
		} else {
			Log.d(TAG, "GPS: OFF");
			hintDialog(R.string.str_gpsNotEnabled);
		}
		return bRet;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnPass:
			onOK();
			break;
		case R.id.btnFail:
			onCancel();
			break;

		case R.id.btnClear:
			if (mReception != null)
				mReception.setText("");
			break;

		case R.id.btnNone:
			onNone();
			break;

		}
	}

	/**
	 * OK restarts detection through doTest; Cancel calls onCancel.
	 */
	private DialogInterface.OnClickListener mDlgClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			if (whichButton == AlertDialog.BUTTON_POSITIVE) {
				doTest();
			} else if (whichButton == AlertDialog.BUTTON_NEGATIVE) {
				onCancel();
			}
		}

	};

	/**
	 * Shown after a timeout; the dialog cannot be dismissed by back or an outside tap, so one of
	 * the two buttons must be chosen.
	 */
	private void continueTest(int resourceId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mStrTitle);
		builder.setMessage(resourceId);
		int nLeftBtnStrID = R.string.str_ok;
		int nRightBtnStrID = R.string.str_cancel;
		builder.setPositiveButton(nLeftBtnStrID, mDlgClickListener);
		builder.setNegativeButton(nRightBtnStrID, mDlgClickListener);
		builder.setCancelable(false).show();
	}

	private void updateTimerView() {
		// Decided from the state before this tick makes changes, so a tick that moves CHECKING to
		// RECEIVING still reschedules.
		boolean bAgainTimer = (IDLE_STATE != mState)	&&
			(TEST_COMPLETE_STATE != mState);

        progressBar.incrementProgressBy(1);
		// check test time
		mTestDuration = ((int)(SystemClock.uptimeMillis() - mStartTestTime))/1000;
		switch (mState) {
		case IDLE_STATE:
			break;

		case CHECKING_GPS_STATE:
			setState(RECEIVING_DATA_STATE);
			break;

		case RECEIVING_DATA_STATE:
			// check gps test time
			if ( mTestDuration >= MAX_TEST_TIME) {
				// The timeout branch returns before the reschedule below, because bAgainTimer was
				// computed while receiving and would otherwise post another tick.
				stopTest();
				mLocationMgr.removeUpdates(mLocationListener);
				continueTest(R.string.str_testAgain);
				return;
			}
			break;

		// Reached on the tick after the third fix; it returns the state to IDLE and, since this
		// tick began in TEST_COMPLETE, no further tick is posted.
		case TEST_COMPLETE_STATE:
			stopTest();
			break;

		default:
			Log.d(TAG, "Unknown state");
			break;
		}

		if ( bAgainTimer )
			mHandler.postDelayed(mUpdateTimer, 1000);

	} //end of updateTimerView()

	/**
	 * Fills the bar and goes IDLE; when the state is already IDLE, setState does nothing more.
	 */
	private void stopTest() {
		progressBar.setProgress(MAX_TEST_TIME);
		setState(IDLE_STATE);
	}

	private void setState(int state) {

		// Requests for the current state are ignored, so the RECEIVING request made on every fix
		// does not redo the state's side effects.
		if (state != mState) {
			mState = state;
			signalStateChanged(mState);
		}
	}

	private void signalStateChanged(int state) {

		switch (state) {
		case IDLE_STATE:
		case TEST_COMPLETE_STATE:
			// Stop test
			mStart = false;
			tx.setText(null);
			failBtn.setVisibility(View.VISIBLE);
			break;

		case CHECKING_GPS_STATE:
			// Start test
			mStart = true;
			tx.setText(R.string.str_checkGPS);
            // Starting the clock and the first tick here means updateTimerView runs its CHECKING
            // case during this call, so the hint switches straight to str_waitForGPSData and the
            // bar already shows 1 before checkGPSDevice returns.
            mStartTestTime = SystemClock.uptimeMillis();
            progressBar.setMax(MAX_TEST_TIME);
            progressBar.setProgress(0);
            updateTimerView();
			break;

		case RECEIVING_DATA_STATE:
			// Receiving GPS data
			tx.setText(R.string.str_waitForGPSData);
			break;
        default:
            break;
		}

	}

	protected boolean startTest() {
		mStart = true;
		doTest();
		return true;
	}

	/**
	 * Clears earlier reception text, registers for GPS and resets the fix count; if registration
	 * fails, onCancel is called, and any exception is only logged.
	 */
	private void doTest() {

		try {
			if (mReception != null)
				mReception.setText("");

			if (!checkGPSDevice())
				onCancel();

			mGeoCounts = 0;

		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}

	}

	private boolean checkGPSDevice() {
		// Get Locations Managers and update location
		boolean result = false;

		// The LocationManager is fetched once and kept for later runs and for onPause.
		if (mLocationMgr == null) {
			mLocationMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
			if (mLocationMgr == null)
				return false;
		}

		boolean en = mLocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.d(TAG, en ? "GPS provider enabled" : "GPS provider disabled");

		if(en) {
			// Listen for GPS status changes and request location updates.
			mLocationMgr.addGpsStatusListener(this);
			// Zero minimum time and zero minimum distance ask for every update the provider
			// delivers.
			mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);

			setState(CHECKING_GPS_STATE);
			result = true;
		}

		return result;
	}

	LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			//locations arrived.
			makeUseOfNewLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "GPS  onStatusChanged");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "GPS  onProviderEnabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "GPS  onProviderDisabled");
		}
	};

	protected void makeUseOfNewLocation(Location location) {

		setState(RECEIVING_DATA_STATE);

		// Every fix first moves the state to RECEIVING, but a fix with either coordinate exactly
		// 0.0 is neither counted nor shown.
		double longi, lati;
		longi = location.getLongitude();
		lati = location.getLatitude();

		//check GPS data
		if(longi != 0.0 && lati != 0.0) {
			mGeoCounts++;
			// Each line looks like "[1] Longi= 121.500000, Lati= 25.000000", with numbers
			// formatted for the default locale.
			String str = String.format(Locale.getDefault(), "[%d] Longi= %f, Lati= %f\r\n", mGeoCounts, longi, lati);
            Log.d(TAG, str);
			mReception.append(str);

			// stopTest goes IDLE first, so the following setState(TEST_COMPLETE) is a real change
			// and signals completion before onOK.
			if (mGeoCounts == MIN_TEST_LOCATION) {
				stopTest();
				setState(TEST_COMPLETE_STATE);
				onOK();
			}
		}
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		// Each resume starts a fresh run when the provider is enabled.
		if (checkGpsStatus())
			startTest();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
		// Cleanup runs on every pause, and the listeners are registered again on the next resume.
		stopTest();
		if (mLocationMgr != null) {
	    	mLocationMgr.removeUpdates(mLocationListener);
	    	mLocationMgr.removeGpsStatusListener(this);
		}
		mHandler.removeCallbacks(mUpdateTimer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Status events are only logged; fixes are counted from location callbacks.
	 */
	@Override
	public void onGpsStatusChanged(int event) {

		switch (event) {
	    case GpsStatus.GPS_EVENT_STARTED:
	    	Log.d(TAG,"GPS_EVENT_STARTED");
	        break;
	    case GpsStatus.GPS_EVENT_STOPPED:
	    	Log.d(TAG,"GPS_EVENT_STOPPED");
	        break;
	    case GpsStatus.GPS_EVENT_FIRST_FIX:
	    	Log.d(TAG,"GPS_EVENT_FIRST_FIX");
	        break;
	    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	    	Log.d(TAG,"GPS_EVENT_SATELLITE_STATUS");
	    	break;

	    }

	}

}
