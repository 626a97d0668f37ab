/*
 * Shows the available test programs as a browsable list and marks each test with its last result.
 * On creation it reads the model type and station extras, or falls back to the system test module.
 * It then sets the title, registers the program with TestClassUtility and builds the rows for the
 * path in TEST_PACKAGE_PATH. Labels split on '/' form folders: a folder row relaunches this
 * activity one level deeper. A test row is started for a result, and onActivityResult recolors the
 * row saved in mTargetMap. The GPS helpers show a settings dialog when the GPS provider is off.
 */
package com.evmenia.tp08a53;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.evmenia.test.TestResult;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainTestActivity extends AppCompatActivity implements
        OnItemClickListener {
    private static final String TAG = MainTestActivity.class.getSimpleName();
    private static final int GET_TEST_RESULT = 0;

    private SimpleAdapter mAdapter;
    private ListView mMainListView;
    /**
     * Row map of the test last started for a result. It is set to null when a MainTestActivity or
     * Factory row is opened, so a result that arrives then changes nothing.
     */
    private HashMap<String, Object> mTargetMap = null;

    /**
     * GPS hint dialog.
     */
    public void hintDialog() {
        Dialog dialog = showDialog();
        dialog.show();
    }

    /**
     * Builds the dialog but does not show it; the dialog cannot be cancelled, and its OK button
     * opens the system location settings.
     */
    private Dialog showDialog() {
        String strMsg = getResources().getString(R.string.str_gpsNotEnabled);

        return new AlertDialog.Builder(MainTestActivity.this)
                .setTitle("Test Program")
                .setMessage(strMsg)
                .setPositiveButton(R.string.str_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                startActivity(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }).setCancelable(false).create();

    }

    /**
     * Returns false and shows the hint dialog when the GPS provider is disabled.
     */
    private boolean checkGpsStatus() {

        boolean bGPSStatus = false;

        boolean gpsStatus = Settings.Secure.isLocationProviderEnabled(
                getContentResolver(), LocationManager.GPS_PROVIDER);

        if (gpsStatus) {
            logd("GPS: ON");
            bGPSStatus = true;
        }
        else {
            logd("GPS: OFF");
            bGPSStatus = false;
            hintDialog();
        }

        return bGPSStatus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceFinder.getInstance(getApplicationContext());
        setContentView(R.layout.main_test_activity);

        Bundle extras = getIntent().getExtras();
        logd("onCreate() extras : " + extras);

        int model_type = Constants.SYSTEM_TEST_MODULE;
        String title = getString(R.string.app_name);
        String station = "";
        if (extras != null) {
            // A missing TEST_NAME gives -1. browseIntent sends only the path, so folder rows
            // reopen this screen with -1, keep the app name as the title and reuse the program
            // already set.
            model_type = extras.getInt(Constants.TEST_NAME, -1);
            station = extras.getString(Constants.TEST_MODEL_NAME, "");

            int model_name = PreferenceFinder.getPrefsModelNameValue();
            String modelName = "";
            // A stored value of 0 names the B model; any other value names the NW-B model.
            if(model_name == Constants.TP08A53_2GB_B){
                modelName = "TP08A53-2GB-B";
            }else{
                modelName = "TP08A53-2GB-NW-B";
            }

            logd("onCreate() type : " + model_type + ", name : "
                    + station);
            if (model_type != -1) {
                // Types other than 0 and 1 keep the app name as the title but still set the test
                // program.
                switch (model_type) {
                    case Constants.SYSTEM_TEST_MODULE:
                        title = "System Test"+"-"+modelName;
                        break;
                    case Constants.BOARD_TEST_MODULE:
                        title = "Board Test"+"-"+modelName;
                        break;
                }

                // set test program
                TestClassUtility.getInstance(this).setTestProgram(model_type);
            }
        }
        else {

            // No extras, as when started from MainActivity, means system test module 0.
            title = "System Test";
            // set test program
            TestClassUtility.getInstance(this).setTestProgram(model_type);
        }

        // With an empty station the title ends in a single trailing space.
        setTitle(title + " " + station);
        getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        String path = getIntent().getStringExtra(Constants.TEST_PACKAGE_PATH);
        if (path == null) {
            // An empty path means the top level of the tree.
            path = "";
        }

        mMainListView = (ListView) findViewById(R.id.main_test_view);

        mMainListView.setOnItemClickListener(this);
        // Only the icon and title keys are bound to views; the intent entry rides along in each
        // row map for onItemClick and onActivityResult.
        mAdapter = new SimpleAdapter(this, getData(path),
                R.layout.test_result, new String[]{
                Constants.KEY_ICON, Constants.KEY_TITLE},
                new int[]{R.id.icon, R.id.text1});
        mMainListView.setAdapter(mAdapter);
        mMainListView.setTextFilterEnabled(true);
    }

    private ArrayList<TestProgramObject> getObjectLists() {
        // getData calls this on every loop pass, so each pass asks TestClassUtility for the list
        // again.
        return TestClassUtility.getInstance(this).getObjectLists();
    }

    /**
     * Collator ordering follows the default locale, and folder and test rows are sorted together
     * by title.
     */
    private final static Comparator<Map> sDisplayNameComparator = new Comparator<Map>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Map map1, Map map2) {
            return collator.compare(map1.get(Constants.KEY_TITLE),
                    map2.get(Constants.KEY_TITLE));
        }
    };

    protected Intent activityIntent(String pkg, String componentName) {
        Intent result = new Intent();
        // Explicit intent that names the target by package and full class name.
        result.setClassName(pkg, componentName);
        return result;
    }

    protected Intent browseIntent(String path) {
        Intent result = new Intent();
        // Reopens this activity one folder level deeper; no TEST_NAME extra is added.
        result.setClass(this, MainTestActivity.class);
        result.putExtra(Constants.TEST_PACKAGE_PATH, path);
        return result;
    }

    /**
     * The component class name must contain a dot. For example,
     * "com.evmenia.tp08a53.MainTestActivity" gives ".MainTestActivity", and substring(1) gives
     * "MainTestActivity". Test entries get the normal circle and an unknown result; folder entries
     * keep the launcher icon.
     */
    protected void addItem(List<Map> data, String name, Intent intent) {
        Map<String, Object> temp = new HashMap<String, Object>();
        temp.put(Constants.KEY_TITLE, name);
        temp.put(Constants.KEY_INTENT, intent);

        // Both intent builders above set a component, so getComponent is non-null for every row
        // built here.
        String className = intent.getComponent().getClassName();
        int dot = className.lastIndexOf(".");
        String str = className.substring(dot);
        int resIcon = R.mipmap.ic_launcher_devtools;
        if (!str.substring(1).equals(Constants.KEY_ACTIVITY)
                && !str.substring(1).equals(Constants.KEY_FACTORY)) {
            resIcon = R.drawable.circle_normal;
            temp.put(Constants.KEY_RESULT, TestResult.TEST_RESULT_UNKNOWN);
        }
        temp.put(Constants.KEY_ICON, resIcon);
        data.add(temp);
    }

    private List getData(String prefix) {
        // Builds one row per distinct next label under the prefix, then sorts the rows.
        List<Map> myData = new ArrayList<Map>();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_TEST);

        String[] prefixPath;
        if (prefix.equals("")) {
            prefixPath = null;
        }
        else {
            prefixPath = prefix.split("/");
        }
        // Records the folder names already added at this level so each folder appears only once.
        Map<String, Boolean> entries = new HashMap<String, Boolean>();
        int size = getObjectLists().size();
        logd("getData() size : " + size);
        for (int i = 0; i < size; i++) {
            TestProgramObject object = getObjectLists().get(i);

            String label;
            // Without a label the full class name is used; it has no '/', so it only appears at
            // the top level, as a test row.
            if (object.getLabel() != null)
                label = object.getLabel();
            else
                label = object.getTestClass().getName();

            // Only labels under prefix + "/". With prefix "" and label "Audio/Speaker", nextLabel
            // is "Audio" and the depth is 0, not 1, so a folder is added. With prefix "Audio",
            // nextLabel is "Speaker" and 1 == 2 - 1, so a test entry is added.
            if ((prefix.length() == 0) || label.startsWith(prefix + "/")) {
                String[] labelPath = label.split("/");
                String nextLabel = prefixPath == null ? labelPath[0]
                        : labelPath[prefixPath.length];

                if ((prefixPath != null ? prefixPath.length : 0) == labelPath.length - 1) {
                    addItem(myData, nextLabel,
                            activityIntent(this.getPackageName(),
                                    object.getTestClass().getName()));
                }
                else {
                    // A second label such as "Audio/Mic" finds "Audio" already recorded and adds
                    // no second folder row.
                    if (entries.get(nextLabel) == null) {
                        addItem(myData, nextLabel, browseIntent(prefix.equals("") ? nextLabel
                                : prefix + "/" + nextLabel));
                        entries.put(nextLabel, true);
                    }
                }
            }
        }

        // Sorting after the loop puts the rows in title order, whatever the order of the object
        // list.
        Collections.sort(myData, sDisplayNameComparator);

        return myData;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // SimpleAdapter returns the row map built in getData.
        HashMap<String, Object> map = (HashMap<String, Object>) parent
                .getItemAtPosition(position);

        Intent intent = (Intent) map.get(Constants.KEY_INTENT);


        String className = intent.getComponent().getClassName();
        int dot = className.lastIndexOf(".");
        String str = className.substring(dot);
        // Same simple-name check as addItem: MainTestActivity and Factory rows open without a
        // result, and test rows are started for GET_TEST_RESULT.
        if (!str.substring(1).equals(Constants.KEY_ACTIVITY) && !str.substring(1).equals(Constants.KEY_FACTORY)) {
            mTargetMap = map;
            startActivityForResult(intent, GET_TEST_RESULT);
        }
        else {
            mTargetMap = null;
            startActivity(intent);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int resIcon = 0;
        boolean bUpdate = false;
        // Only RESULT_OK is handled, so a cancelled test leaves its icon unchanged. The pass and
        // fail tokens are read from the returned intent's action, and any other action resets the
        // circle to normal.
        if (requestCode == GET_TEST_RESULT && resultCode == Activity.RESULT_OK) {
            if (data.getAction().equals(Constants.TEST_STR_RESULT_PASS)) {
                resIcon = R.drawable.circle_pass;
                bUpdate = true;
            }
            else if (data.getAction().equals(Constants.TEST_STR_RESULT_FAIL)) {
                resIcon = R.drawable.circle_fail;
                bUpdate = true;
            }
            else {
                resIcon = R.drawable.circle_normal;
                bUpdate = true;
            }
        }

        // mTargetMap is not cleared here, so it keeps pointing at the last test row until another
        // row is clicked.
        if (bUpdate && mTargetMap != null) {
            Intent intent = (Intent) mTargetMap.get(Constants.KEY_INTENT);
            assert (intent != null);

            // addItem always sets KEY_ICON, so this unboxing never meets null.
            int nResId = (Integer) mTargetMap.get(Constants.KEY_ICON);
            // The adapter is notified only when the icon actually changes, for example from
            // circle_normal to circle_pass.
            if (nResId != resIcon) {
                mTargetMap.remove(Constants.KEY_ICON);
                mTargetMap.put(Constants.KEY_ICON, resIcon);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    protected void onPause() {
        super.onPause();
    }

    private void logd(String msg) {
        Logs.d(TAG, msg);
    }

    private void loge(String msg) {
        Logs.e(TAG, msg);
    }

    public void toastMsg(final String msg) {
        // Posted to the UI thread and shown as a long toast, so callers on any thread can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMsg(msg);
            }
        });
    }

    private void showMsg(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

}
