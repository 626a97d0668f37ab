/*
 * Entry screen that offers either the MES flow or the manual test list. On creation it resets the
 * stored log path, test result, device serial and auto-run flag. It also puts the app version in
 * the title and sets a bundled font on both buttons. Each button records whether MES auto-run was
 * chosen, opens its target activity in a new task and finishes this one. The options menu enables
 * its first item only while a serial number is stored, and that item clears the serial.
 */
package com.evmenia.tp08a53;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    private Button mMesButton, mTestButton;
    private Typeface mAgencyb, mAgencyr;

    /**
     * Only the two button ids are handled; clicks from any other view fall through the switch.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mes_button:
                    startMESActivity();
                    break;
                case R.id.test_button:
                    startTestActivity();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Creates or fetches the PreferenceFinder singleton with this context, before every static
        // PreferenceFinder call in this class.
        PreferenceFinder.getInstance(this);
        PreferenceFinder.clearPrefsLogPathValue();
        PreferenceFinder.clearPrefsTestResult();
        PreferenceFinder.clearPrefsDeviceSerialNo();
        PreferenceFinder.clearPrefsAutoRunMES();

        String verName = getVersionName();
        // A version name of "1.2" gives the title "V1.2"; if getVersionName returned null,
        // String.format writes "Vnull".
        String strVersion = String.format("V%s", verName);

        setTitle(strVersion);

        mAgencyb = Typeface.createFromAsset(getAssets(), "fonts/AGENCYB.TTF");
        mAgencyr = Typeface.createFromAsset(getAssets(), "fonts/AGENCYR.TTF");

        mMesButton = (Button) findViewById(R.id.mes_button);
        mMesButton.setOnClickListener(mOnClickListener);
        // Both buttons use the regular face loaded above.
        mMesButton.setTypeface(mAgencyr);
        mTestButton = (Button) findViewById(R.id.test_button);
        mTestButton.setOnClickListener(mOnClickListener);
        mTestButton.setTypeface(mAgencyr);
    }

    /**
     * Returns null when the package lookup fails; either failure is only logged.
     */
    private String getVersionName() {
        String name = null;
        try {
            name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            loge("Version name not available");
        } catch (NullPointerException e) {
            loge("Context is null");
        }
        return name;
    }

    private void startMESActivity() {
        // True marks the MES path; startTestActivity stores false.
        PreferenceFinder.storagePrefsAutoRunMES(true);

        final Intent intent = new Intent();
        intent.setClass(this, MESMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Because this activity finishes, Back from the started activity does not return to this
        // screen.
        finish();
    }

    private void startTestActivity() {
        PreferenceFinder.storagePrefsAutoRunMES(false);

        final Intent intent = new Intent();
        intent.setClass(this, MainTestActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logd("onDestroy()");
    }

    private void toastMsg(final String msg) {
        // Posted to the UI thread so the toast can be requested from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void toastMsg(int resId) {
        String msg = getResources().getString(resId);
        toastMsg(msg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        String serialNo = PreferenceFinder.getPrefsDeviceSerialNoValue();
        logd("onCreateOptionsMenu() serialNo : " + serialNo);
        // Item 0 is the first item in R.menu.main; it is enabled only when the stored serial is
        // non-empty.
        if (!serialNo.equals("")) {
            menu.getItem(0).setEnabled(true);
        }
        else {
            menu.getItem(0).setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clean:
                // clean stored serial no
                PreferenceFinder.clearPrefsDeviceSerialNo();
                // Disabling the item right away keeps it in step with the cleared value without
                // rebuilding the menu.
                item.setEnabled(false);
                toastMsg("Clean Device Serial Number.");
                break;
        }

        // The base result is returned even after the clean item is handled.
        return super.onOptionsItemSelected(item);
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
