/*
 * Start screen of the test app. It asks for runtime permissions, puts the app version in the title
 * and moves the user between three panels: model choice, the main buttons (test program or
 * burn-in), and test-type choice. The model choice is saved through PreferenceFinder before the
 * title is rebuilt. startTestProgram then has TestClassUtility build its list from that model and
 * the test type before it opens MainTestActivity. Burn-in opens BurnInActivity instead. Both
 * launches finish this activity. The back key moves back one panel at a time before it leaves the
 * screen.
 */
package com.evmenia.tp08a53;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evmenia.burnin.manager.BurnInActivity;
import com.evmenia.test.FileLogUtility;

public class TestMainActivity extends AppCompatActivity {
	private static final String TAG = TestMainActivity.class.getSimpleName();

	/**
	 * Request code that onRequestPermissionsResult matches to know the answer is for PERMISSIONS.
	 */
	private static final int REQUEST_ALL_PERMISSION = 200;
	private static final String[] PERMISSIONS = {
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.CAMERA,
	};

	// View
	private View mChoiceTestView, mChoiceButtonView, mChoiceModelView;

	// Button
	private Button mTestProgramButton, mBoardTest, mSystemTest;
	private Button mBurnInTestButton;
	private Button mTP08A53_2GB_B, mTP08A53_2GB_NW_B;

	private Typeface mAgencyb;
	private Typeface mAgencyr;

	/**
	 * Handles only the test-program and burn-in buttons; the model and test-type buttons are not
	 * given this listener here and go to onModelSelector and onBoardSelector.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.test_program_button:
				setChoiceView(true);
				break;

			case R.id.burn_in_test_button:
				startBurnInTestProgram();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Check all permissions
	 */
	private static boolean hasAllPermissions(Context context, String... permissions) {
		// Before Android M there are no runtime permissions, so the method returns true; a null
		// context or a null array also gives true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any PreferenceFinder accessor; the application context is passed so the
		// static field does not hold this activity.
		PreferenceFinder.getInstance(getApplicationContext());
		// Check permission for API 23 (Android M)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasAllPermissions(this, PERMISSIONS)) {
				// The request is asynchronous: onCreate goes on building the screen and the answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_ALL_PERMISSION);
			}
		}

		/* Show version on title */
				String verName = getVersionName();
				// If getVersionName returned null, String.format writes it as "null", giving
				// "Vnull".
				String strVersion = String.format("V%s",verName);
				setTitle(strVersion);

		setContentView(R.layout.single_test_activity);

		mAgencyb = AgenTypeface.getAgencybTypeface(this);
		mAgencyr = AgenTypeface.getAgencyrTypeface(this);

		mChoiceTestView = findViewById(R.id.choice_test_view);
		mChoiceButtonView = findViewById(R.id.choice_button_view);
		mChoiceModelView = findViewById(R.id.choice_model_test_view);

		// Button bind
		mTestProgramButton = (Button) findViewById(R.id.test_program_button);
		mTestProgramButton.setOnClickListener(mOnClickListener);
		mTestProgramButton.setTypeface(mAgencyr);
		mBurnInTestButton = (Button) findViewById(R.id.burn_in_test_button);
		mBurnInTestButton.setOnClickListener(mOnClickListener);
		mBurnInTestButton.setTypeface(mAgencyr);

		mTP08A53_2GB_B = (Button) findViewById(R.id.tp08a53_2gb_b);
		mTP08A53_2GB_B.setTypeface(mAgencyr);

		mTP08A53_2GB_NW_B = (Button) findViewById(R.id.tp08a53_2gb_nw_b);
		mTP08A53_2GB_NW_B.setTypeface(mAgencyr);

		mSystemTest = (Button) findViewById(R.id.system_test);
		mSystemTest.setTypeface(mAgencyr);
		mBoardTest = (Button) findViewById(R.id.board_test);
		mBoardTest.setTypeface(mAgencyr);
	}

	private String getVersionName() {
		// Returns null when the package lookup fails; the exception is only logged.
		String name = null;
		 PackageManager pm = null;
		try {
			 pm = getPackageManager();
			name = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			loge("Version name not available");
		} catch (NullPointerException e) {
			loge("Context is null");
		}
		return name;
	}

	private void setChoiceView(boolean show) {
		// The test-type panel and the main-button panel are shown one at a time, one hidden when
		// the other is shown.
		mChoiceTestView.setVisibility(show ? View.VISIBLE : View.GONE);
		mChoiceButtonView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/* 
	 * Common APIs control test program by TP08A53-2GB-B & TP08A53-2GB-NW-B 
	 */
	private void setModelView(boolean show) {
		mChoiceButtonView.setVisibility(show ? View.VISIBLE : View.GONE);
		mChoiceModelView.setVisibility(show ? View.GONE : View.VISIBLE);
		
				String verName = getVersionName();
				String strVersion = null;
				// Any stored model other than TP08A53_2GB_B, including -1, gets the NW-B suffix.
				if (show) {
					int model_name=PreferenceFinder.getPrefsModelNameValue();	
				    strVersion = String.format("V%s" + (model_name == Constants.TP08A53_2GB_B ? 
				    		"-TP08A53-2GB-B" : "-TP08A53-2GB-NW-B"), verName);
				} 
				else
				{
					strVersion = String.format("V%s",verName);
				}
			
				setTitle(strVersion);
	}
	
	public void onBoardSelector(View v){
		// An unrecognised view leaves -1, so setTestProgram builds an empty list, yet
		// MainTestActivity is still started.
		int type = -1;
		switch (v.getId()) {
		case R.id.board_test:
			logd("board_test");
			type = Constants.BOARD_TEST_MODULE;
			break;
		case R.id.system_test:
			logd("system_test");
			type = Constants.SYSTEM_TEST_MODULE;
			break;
		default:
			break;
		}
		startTestProgram(type);
	}
	
	public void onModelSelector(View v){
		int model = -1;
		switch (v.getId()) {
		case R.id.tp08a53_2gb_b:
			logd("tp08a53_2gb_b");
			model = Constants.TP08A53_2GB_B;
			break;
		case R.id.tp08a53_2gb_nw_b:
			logd("tp08a53_2gb_nw_b");
			model = Constants.TP08A53_2GB_NW_B;
			break;
		default:
			break;
		}
		// Stored before setModelView so the title it builds reads the new model; an unknown button
		// stores -1.
		PreferenceFinder.storagePrefsModelNameValue(model);
		setModelView(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		logd("onDestroy()");
	}
	
	@Override
	public void onBackPressed() {
		// Back goes from test-type choice to the main buttons, then from the main buttons to model
		// choice; only then does the default handling close the activity.
		if(mChoiceTestView.isShown()){
			setChoiceView(false);
		}
		else if(mChoiceButtonView.isShown()){
			setModelView(false);
		}
		else{
			super.onBackPressed();
		}
	}

	private void startTestProgram(int type){
		// The list must be built before MainTestActivity starts, because the type is the only
		// thing passed in the intent.
		TestClassUtility.getInstance(this).setTestProgram(type);
		Intent intent = new Intent();
		intent.setClass(this, MainTestActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Constants.TEST_NAME, type);
		startActivity(intent);
		// Finishing removes this screen, so back from the started activity does not return here.
		finish();
	}
	
	private void startBurnInTestProgram() {
		Intent intent = new Intent();
		intent.setClass(this, BurnInActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		logd("onRequestPermissionsResult : " + requestCode);
		switch (requestCode) {
		case REQUEST_ALL_PERMISSION:
			// Runs once the answer to this request arrives, whatever grantResults holds.
			FileLogUtility.getInstance();
			break;
		}
	}

	private void toastMsg(final String msg) {
		// Posting to the UI thread lets these helpers be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void toastMsg(int resId) {
		String msg = getResources().getString(resId);
		toastMsg(msg);
	}

	private void logd(String msg) {
		Logs.d(TAG, msg);
	}

	private void loge(String msg) {
		Logs.e(TAG, msg);
	}

	private void loge(String msg, Exception e) {
		Logs.e(TAG, msg, e);
	}
}
