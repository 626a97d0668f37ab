/*
 * Base class for each test screen. It sets up a fullscreen window, a file log and the factory-mode
 * flag. A test ends through onOK, onCancel or onNone, which store the result under the test's
 * name. Then it either starts the next item in the shared test list, shows the report after the
 * last item, or returns the result to the caller as an action string. A factory run is marked by a
 * TEST_PACKAGE_ID extra holding the item's list index. Child activities started with
 * GET_TEST_RESULT report back through onActivityResult, which leads to the same ending.
 */
package com.evmenia.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.evmenia.hardware.Lib;
import com.evmenia.tp08a53.Constants;
import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.PreferenceFinder;
import com.evmenia.tp08a53.R;
import com.evmenia.tp08a53.TestClassUtility;
import com.evmenia.tp08a53.TestProgramObject;
import com.evmenia.tp08a53.TestResultActivity;
import com.cyvator.util.FileLog;

import java.util.ArrayList;

public class TestActivity extends Activity {

    /**
     * Holds the kind of the last yes/no or pass/fail dialog created; both button handlers read it.
     */
    public int mDlgType;
    protected FileLog mLog;
    protected String mStrTitle; // Test item name
    protected String mStrMsg; // Dialog message
    protected boolean mFactoryMode; // For factory mode
    /**
     * Reset to unknown in onStart and overwritten by saveTestResult. nextAction logs its status,
     * and showTestResult turns it into the returned action.
     */
    protected TestResult mTestResult = TestResult.TEST_RESULT_UNKNOWN;
    protected static final int DIALOG_YES_NO_MESSAGE = 1;
    protected static final int DIALOG_PASS_FAIL_MESSAGE = 2;
    protected static final int DIALOG_HINT_MESSAGE = 3;
    /**
     * Request code for child tests; onActivityResult maps their reply to pass, fail or none.
     */
    protected static final int GET_TEST_RESULT = 0;
    protected Lib mGPIOMgr;

    /**
     * The list is fetched anew through the singleton on every call.
     */
    private ArrayList<TestProgramObject> getObjectLists() {
        return TestClassUtility.getInstance(this).getObjectLists();
    }

    protected void onOK() {
        endTest(TestResult.TEST_RESULT_PASS);
    }

    protected void onCancel() {
        endTest(TestResult.TEST_RESULT_FAIL);
    }

    protected void onNone() {
        endTest(TestResult.TEST_RESULT_UNKNOWN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        mGPIOMgr = new Lib(this);
        mStrTitle = getTestName();
        setTitle(mStrTitle);
        // An index extra marks a factory run. Without it the test was opened on its own and uses
        // log object 2 instead of 1.
        int testID = getIntent().getIntExtra(Constants.TEST_PACKAGE_ID, -1);
        mFactoryMode = testID != -1;
        mLog = FileLogUtility.getInstance().getLogObject(
                (!mFactoryMode) ? 2 : 1);
        mLog.startAsyncLogThread();

        log("mFactoryMode() mFactoryMode : " + mFactoryMode + ", mStrTitle : " + mStrTitle
                + ", id : "
                + testID);
        mLog.writeLine("START Time: " + FileLog.getDefaultDateFormat());
        // Standalone tests and the first factory item (index 0) get a plain header; later factory
        // items get one framed with equals signs.
        if ((mFactoryMode && testID == 0) || !mFactoryMode)
            mLog.writeLine("  Prepare to test " + mStrTitle);
        else
            mLog.writeLine("  =====Prepare to test " + mStrTitle + " ====");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the screen starts, the stored result goes back to unknown, so a test left
        // without ending does not keep an earlier pass or fail.
        saveTestResult(TestResult.TEST_RESULT_UNKNOWN);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_YES_NO_MESSAGE:
        case DIALOG_PASS_FAIL_MESSAGE:
            int nLeftBtnStrID = R.string.str_ok;
            int nRightBtnStrID = R.string.str_cancel;
            mDlgType = id;
            if (id == DIALOG_PASS_FAIL_MESSAGE) {
                nLeftBtnStrID = R.string.str_pass;
                nRightBtnStrID = R.string.str_fail;
            }

            // In both dialog kinds the left button, registered as negative, passes the test, and
            // the right button, registered as positive, fails it. Neither dialog can be cancelled,
            // so a button must be pressed. Other ids return null.
            dialog = new AlertDialog.Builder(TestActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert).setTitle(mStrTitle)
                    .setMessage(mStrMsg)
                    .setNegativeButton(nLeftBtnStrID, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mDlgType == DIALOG_PASS_FAIL_MESSAGE) {
                                onOK();
                            } else {
                                onOK();
                            }
                        }
                    })
                    .setPositiveButton(nRightBtnStrID, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mDlgType == DIALOG_PASS_FAIL_MESSAGE) {
                                onCancel();
                            } else {
                                onCancel();
                            }
                        }
                    }).setCancelable(false).create();
            break;
        case DIALOG_HINT_MESSAGE:
            dialog = new AlertDialog.Builder(TestActivity.this).setTitle(mStrTitle)
                    .setMessage(mStrMsg)
                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onHintBtn();
                        }
                    }).setCancelable(false).create();
            break;
        }

        return dialog;
    }

    /**
     * Uses the ID extra when present. Otherwise finds the first list entry whose simple class name
     * matches this activity, e.g. "com.evmenia.test.SpeakerTest" gives ".SpeakerTest", then
     * "SpeakerTest". Returns -1 if nothing matches.
     */
    protected int getTestItemID() {
        final Intent intent = getIntent();
        assert (intent != null);
        int nID = intent.getIntExtra(Constants.TEST_PACKAGE_ID, -1);
        if (nID == -1) {
            String cls = intent.getComponent().getClassName();
            int nIndex = cls.lastIndexOf(".");
            String clsName = cls.substring(nIndex);
            if (clsName != null && clsName.length() > 1) {
                int nSize = getObjectLists().size();
                for (int i = 0; i < nSize; ++i) {
                    TestProgramObject item = getObjectLists().get(i);
                    String itemClassName = item.getTestClass().getSimpleName();
                    if (clsName.substring(1).equals(itemClassName)) {
                        nID = i;
                        break;
                    }
                }
            }
        }

        return nID;
    }

    /**
     * The result's ordinal is stored under the item's name only when the id is a valid list index;
     * otherwise false is returned, though mTestResult is still updated. For example, a standalone
     * activity whose class is not in the list gets -1, and nothing is stored.
     */
    protected boolean saveTestResult(TestResult nResult) {
        boolean bResult = false;
        final int nID = getTestItemID();
        final int nSize = getObjectLists().size();
        mTestResult = nResult;
        if (nID >= 0 && nID < nSize) {
            String strNameKey = getObjectLists().get(nID).getName();
            PreferenceFinder.storagePrefsTestResult(strNameKey, mTestResult.ordinal());
            bResult = true;
        }

        return bResult;
    }

    /**
     * Takes the current index and starts the item after it, so index + 1 must be below the list
     * size. The current activity is finished before the next one starts with its index extra.
     * Returns true only when -1 was passed, which starts item 0.
     */
    protected boolean runNextTestItem(int nNextID) {
        assert (getObjectLists().size() > 0);
        ++nNextID;
        log("runNextTestItem() id : " + nNextID);
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), getObjectLists().get(nNextID).getTestClass()
                .getName());
        intent.putExtra(Constants.TEST_PACKAGE_ID, nNextID);
        finish();
        startActivity(intent);
        return (nNextID == 0);
    }

    /**
     * True opens the result report. False returns the outcome to the caller as RESULT_OK with the
     * PASS, FAIL or NONE action string. Either way this activity finishes.
     */
    private void showTestResult(boolean nFlag) {
        if (nFlag) {
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), TestResultActivity.class.getCanonicalName());
            startActivity(intent);
        } else {
            String action = "";
            if (mTestResult == TestResult.TEST_RESULT_PASS)
                action = Constants.TEST_STR_RESULT_PASS;
            else if (mTestResult == TestResult.TEST_RESULT_FAIL)
                action = Constants.TEST_STR_RESULT_FAIL;
            else
                action = Constants.TEST_STR_RESULT_NONE;

            if (action != null)
                setResult(Activity.RESULT_OK, new Intent().setAction(action));
        }

        finish();
    }

    private synchronized void nextAction() {
        // check TEST Mode
        final Intent intent = getIntent();
        assert (intent != null);
        int id = intent.getIntExtra(Constants.TEST_PACKAGE_ID, -1);
        final int tsize = getObjectLists().size();
        // With a list of 5, index 2 starts item 3, index 4 shows the report, and no index returns
        // the result to the caller. An index past the last item also shows the report, but only
        // the exact last index toasts. The end lines below are logged after that hand-off.
        if (id == -1 || (id + 1) >= tsize) {
            if (id == tsize - 1) {
                log("*** Show test report");
                toastMsg("Ready to show test result");
            }

            showTestResult(id != -1);

        } else {
            log("Run next test item - current id= " + id + ", Total(" + tsize + ")");
            runNextTestItem(id);
        }

        mLog.writeLine("  " + getTestName() + ": " + mTestResult.getStatus());
        mLog.writeLine("STOP Time: " + FileLog.getDefaultDateFormat());
        mLog.writeLine("");
    }

    /**
     * The message is read when the dialog is first created for this id.
     */
    public void queryTestResult() {
        mStrMsg = getResources().getString(R.string.str_queryTestResult);
        showDialog(DIALOG_PASS_FAIL_MESSAGE);
    }

    /**
     * Saving and moving on run under one lock on this activity; nextAction takes the same monitor
     * again, which Java allows.
     */
    private void endTest(TestResult nResult) {
        synchronized (this) {
            saveTestResult(nResult);
            nextAction();
        }
    }

    /**
     * Takes the part of the title after the last slash, e.g. "Audio/Speaker" gives "Speaker"; a
     * title without a slash is returned whole.
     */
    protected String getTestName() {
        String strName = "";
        String[] names = getTitle().toString().split("/");
        if (names != null && names.length > 0)
            strName = names[names.length - 1];
        return strName;
    }

    protected void toastMsg(String msg) {
        // Posting to the UI thread lets tests call this from worker threads.
        runOnUiThread(new Runnable() {
            public void run() {

                Toast.makeText(TestActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void toastMsg(int nMsgID) {
        String msg = getResources().getString(nMsgID);
        toastMsg(msg);
    }

    /**
     * Display Hint dialog
     */
    protected void DisplayHint(String title, int resourceId) {
        // Unlike hintDialog, this builds a one-off dialog whose "OK" button only closes it, and it
        // leaves the test result alone.
        AlertDialog.Builder b = new AlertDialog.Builder(TestActivity.this);
        b.setTitle(title);
        b.setMessage(resourceId);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        b.show();
    }

    /**
     * A child that returns RESULT_OK reports its outcome as the intent action: PASS passes, FAIL
     * toasts and fails, and anything else ends as unknown. Any other result code, such as backing
     * out of the child, toasts and fails.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String strMsg = getString(R.string.str_fail);
        strMsg = getTestName() + " " + strMsg;
        if (requestCode == GET_TEST_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getAction().equals(Constants.TEST_STR_RESULT_PASS))
                    onOK();
                else if (data.getAction().equals(Constants.TEST_STR_RESULT_FAIL)) {
                    toastMsg(strMsg);
                    onCancel();
                } else
                    onNone();
            } else {
                toastMsg(strMsg);
                onCancel();
            }
        }
    }

    /**
     * Removing the dialog makes the next hintDialog build it again with the new message, because
     * showDialog reuses a dialog already created for the same id.
     */
    protected void onHintBtn() {
        removeDialog(DIALOG_HINT_MESSAGE);
    }

    public void hintDialog(int nStrID) {
        mStrMsg = getResources().getString(nStrID);
        showDialog(DIALOG_HINT_MESSAGE);
    }

    /**
     * Back is swallowed with a toast, so a test ends only through its pass, fail or result paths.
     */
    @Override
    public void onBackPressed() {
        toastMsg(R.string.backKeyDisabled);
    }

    private static final String TAG = TestActivity.class.getSimpleName();

    /**
     * Write message to log
     *
     * @param msg -
     *            a input message
     */
    public void log(String msg) {
        // Unlike the other helpers, this uses the class tag rather than the test name.
        Logs.d(TAG, msg);
    }

    /**
     * Write message to log
     *
     * @param msg -
     *            a input message
     */
    public void logd(String msg) {
        Logs.d(getTestName(), msg);
    }

    /**
     * Write message to log
     *
     * @param msg -
     *            a input message
     */
    public void logw(String msg) {
        Logs.w(getTestName(), msg);
    }

    /**
     * Write message to log
     *
     * @param msg -
     *            a input message
     */
    public void logwtf(String msg) {
        Logs.wtf(getTestName(), msg);
    }

    /**
     * Write message to log
     *
     * @param msg -
     *            a input message
     */
    public void loge(String msg) {
        Logs.e(getTestName(), msg);
    }

    /**
     * Write message to log
     *
     * @param msg -
     *            a input message
     */
    public void loge(String msg, Exception e) {
        Logs.e(getTestName(), msg, e);
    }
}
