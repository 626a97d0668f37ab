/*
 * Shows a list of stored test results, one row per test program except "Factory", each with an
 * icon for unknown, pass or fail, sorted by title, and starts an upload as soon as the list is up.
 * getData walks the list from TestClassUtility, and addItem turns each stored result, read by test
 * name through PreferenceFinder, into one of three drawables. When the base-class connection
 * completes, onConnectComplete rebuilds the rows, turns them into log text with UploadLogFile and
 * sends it. Replies are shown in a dialog, and showDialog and toastMsg post to the UI thread so
 * callers on any thread can use them.
 */
package com.evmenia.tp08a53;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.evmenia.test.TestResult;
import com.evmenia.upload.UploadLogFile;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestResultActivity extends BaseCompatActivity {
    private static final String TAG = TestResultActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logd("Entering TestResult:onCreate");

        setContentView(R.layout.main_test_activity);
        ListView mMainListView = (ListView) findViewById(R.id.main_test_view);
        // The adapter binds KEY_ICON to R.id.icon and KEY_TITLE to R.id.text1. getData runs only
        // here, so onResume does not rebuild the rows.
        SimpleAdapter mMainSmapleAdapter = new SimpleAdapter(this,
                getData(),
                R.layout.test_result,
                new String[] {Constants.KEY_ICON, Constants.KEY_TITLE},
                new int[] {R.id.icon, R.id.text1});
        mMainListView.setAdapter(mMainSmapleAdapter);
        mMainListView.setTextFilterEnabled(true);
        // Starts an upload each time onCreate runs, right after the rows are shown.
        startUploadFile();
    }

    private ArrayList<TestProgramObject> getObjectLists() {
        return TestClassUtility.getInstance(this).getObjectLists();
    }

    private void sendTCPMessage(String msg) {
        // With no connection task the message is dropped without notice.
        if (mConnectTask != null) {
            mConnectTask.sendTCPMessage(msg, true);
        }
    }

    /**
     * Builds one map per test with a title and an icon id, then sorts the maps by title. The same
     * rows also feed the uploaded log through onConnectComplete.
     */
    public List getData() {
        List<Map> myData = new ArrayList<Map>();
        int size = getObjectLists().size();
        for (int i = 0; i < size; i++) {
            String name = getObjectLists().get(i).getName();
            // do not show factory into test result
            if (name.equals("Factory")) {
                continue;
            }
            // i is the position in the full list, so the Factory row that is skipped does not
            // shift the ids. For example, [A, Factory, B] gives ids 0 and 2, and getTestResult
            // reads the right entries.
            addItem(myData, name, i);
        }
        // The sort runs after the ids are used, so the order of the rows no longer follows the
        // list indices.
        Collections.sort(myData, sDisplayNameComparator);
        return myData;
    }

    /**
     * The icon id is the only record of the result in the row. TestResultLog reads it back to
     * choose N/A, PASS or FAIL, so these three drawables act as the result codes.
     */
    protected void addItem(List<Map> data, String name, int id) {
        int resIcon = 0;
        Map<String, Object> temp = new HashMap<String, Object>();
        temp.put(Constants.KEY_TITLE, name);
        TestResult result = getTestResult(id);
        if (result == TestResult.TEST_RESULT_UNKNOWN) {
            resIcon = R.drawable.circle_normal;
        } else {
            if (result == TestResult.TEST_RESULT_PASS) {
                resIcon = R.drawable.circle_pass;
            } else {
                // Any result other than unknown or pass, including any values added later, is
                // shown as fail.
                resIcon = R.drawable.circle_fail;
            }
        }
        temp.put(Constants.KEY_ICON, resIcon);
        data.add(temp);
    }

    public String getTestName(int id) {
        int size = getObjectLists().size();
        // Ids at or past the end give "Unknown Test". A negative id still reaches get() and
        // throws.
        return id < size ? getObjectLists().get(id).getName() : "Unknown Test";
    }

    private TestResult getTestResult(int id) {
        TestResult result;
        int size = getObjectLists().size();
        if (id < size) {
            String item = getTestName(id);
            int resultValue = PreferenceFinder.getPrefsTestResultValue(item);
            // The stored int is used as an ordinal of TestResult. A value outside 0 to
            // values().length - 1 throws ArrayIndexOutOfBoundsException.
            result = TestResult.values()[resultValue];
        } else {
            result = TestResult.TEST_RESULT_UNKNOWN;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        logd("onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        logd("onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logd("onDestroy()");
        // Closes the connection to the server when the activity goes away.
        destroyConnectMES();
    }

    /**
     * On success the positive button only closes the dialog and the negative button is hidden. On
     * failure the dialog keeps both buttons from createDialog, retry and cancel.
     */
    public void showDialog(final boolean ok, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog dialog = createDialog(ok, msg);
                // show() must come before getButton, because AlertDialog returns null for its
                // buttons until the dialog has been created.
                dialog.show();
                if (ok) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.alert_dialog_ok);
                    // Replaces the retry listener set in createDialog, so after a success a click
                    // does not start another upload.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                }
            }
        });
    }

    private AlertDialog createDialog(boolean ok, String msg) {
        String title;
        if (ok) {
            title = getString(R.string.upload_ok_dialog_title);
        } else {
            title = getString(R.string.upload_error_dialog_title);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(R.string.upload_dialog_ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The positive button starts the upload again.
                startUploadFile();
                dialog.cancel();
            }
        })
        .setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                toastMsg(getString(R.string.upload_cancel));
                dialog.cancel();
                // Cancel also closes the server connection.
                destroyConnectMES();
            }
        }).setCancelable(false).create();
        return dialog;
    }

    public void showMsg(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public TestResultActivity getActivity() {
        return this;
    }

    @Override
    public void messageReceived(String message) {
        super.messageReceived(message);
        logd("MES messageReceived : " + message);
        showMessageDialog("Upload MES", "Result : " + message);
    }

    @Override
    public void onConnectComplete() {
        logd("MES onConnectComplete()");
        // Rebuilds the rows so the log holds the results as they are stored at connect time.
        UploadLogFile log = new UploadLogFile(this, getData());
        sendTCPMessage(log.getTestProgramLog());
    }

    @Override
    public void onConnectException() {
        // A failed connection stops the connection without any dialog.
        stopConnectMES();
    }

    private void showMessageDialog(String title, String msg) {
        super.showMessageDialog(title, msg, false);
    }

    public void toastMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMsg(msg);
            }
        });
    }

    public void toastMsg(int resId) {
        String msg = getResources().getString(resId);
        toastMsg(msg);
    }

    /**
     * Orders rows by title with a Collator for the default locale, so letters sort by language
     * rules, not by char code. Titles must be Strings, because Collator casts them.
     */
    private static final Comparator<Map> sDisplayNameComparator =
            new Comparator<Map>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Map map1, Map map2) {
            return collator.compare(map1.get(Constants.KEY_TITLE), map2.get(Constants.KEY_TITLE));
        }
    };

    private void logd(String msg) {
        Logs.d(TAG, msg);
    }
}
