/*
 * Runs an NFC tag read test that waits a few seconds for a tag and shows the tag's ID in a list.
 * On each resume, startTest refreshes the NfcAdapter through checkNFC and checkNfcDevice, then
 * enters DISCOVERING_TAG_STATE, which starts a once-a-second countdown on mHandler. Foreground
 * dispatch sends a tapped tag back to this activity through onNewIntent, and resolveIntent turns
 * its UID into hex text for the list. mState, changed only through setState, and
 * mOnNewIntentCalled connect the lifecycle callbacks, the timer and the tag handling.
 */
package com.evmenia.test;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmenia.tp08a53.R;

import java.util.ArrayList;

public class RFIDTest extends TestActivity implements View.OnClickListener {
    private static final String TAG = "Wei-" + RFIDTest.class.getSimpleName();

    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    // An array list for representing discovered devices
    private ArrayList<String> mDeviceList = new ArrayList<String>();
    // Array adapter
    private ArrayAdapter<String> mArrayAdapter;
    private ListView mListView;
    private TextView tx;
    private ProgressBar progressBar;
    private Button passBtn;
    private Button failBtn;

    /**
     * Serves as both the progress bar maximum and the tick count that ends discovery; ticks are
     * posted one second apart.
     */
    public static final int MAX_TESTTIME = 5; // 5 seconds
    /**
     * signalStateChanged has no case for CHECKING_NFC_STATE, so moving to it would only change
     * mState and leave the UI as it is.
     */
    static public final int IDLE_STATE = 0;
    public static final int CHECKING_NFC_STATE = 1;
    static public final int DISCOVERING_TAG_STATE = 2;

    /**
     * Android pauses the activity before it calls onNewIntent and resumes it afterwards, so
     * onResume reads this flag to keep that resume from restarting discovery over the tag just
     * shown.
     */
    private boolean mOnNewIntentCalled;

    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    private MifareClassic mTagM;

    /**
     * Change this only through setState, so that each real transition runs signalStateChanged
     * exactly once.
     */
    int mState = IDLE_STATE;
    private boolean mStart;
    /**
     * Reused for every tag; resolveIntent empties it before it builds a new ID.
     */
    private StringBuilder mTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nfc);

        // create a NFC pending intent: request the NFC read in foreground mode
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // setup an intent filter for the
        // all TAG intents
        IntentFilter tagFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        mFilters = new IntentFilter[]{
                tagFilter
        };

        mTechLists = new String[][]{
                new String[]{
                        MifareClassic.class.getName(),
                }
        };
        // The adapter shows mDeviceList; updateTagID clears it before adding, so the list holds at
        // most the latest tag ID.
        mArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, mDeviceList);
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(mArrayAdapter);

        tx = (TextView) findViewById(R.id.hint);
        passBtn = (Button) findViewById(R.id.btnPass);
        passBtn.setOnClickListener(this);

        failBtn = (Button) findViewById(R.id.btnFail);
        failBtn.setOnClickListener(this);

        failBtn.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        mTag = new StringBuilder();
    }

    /**
     * Created while the activity is constructed on the main thread, so the timer runnable runs on
     * the UI thread and may touch views.
     */
    final Handler mHandler = new Handler();
    Runnable mUpdateTimer = new Runnable() {
        public void run() {
            updateTimerView();
        }
    };

    /**
     * The bar advances on every call, even when idle, but the call is reposted only while a test
     * state is active. signalStateChanged sets progress to 0 and makes the first call at once,
     * which gives 1. Later calls at 1 s, 2 s, 3 s and 4 s give 2 to 5, and at 5 the test stops,
     * about four seconds after discovery began.
     */
    private void updateTimerView() {
        boolean bContinue = (mState != IDLE_STATE);
        progressBar.incrementProgressBy(1);
        if (mState == IDLE_STATE) {
            return;
        }

        if (mState == DISCOVERING_TAG_STATE && progressBar.getProgress() >= MAX_TESTTIME) {
            // stopTest moves to IDLE_STATE, and that clears the hint text, so the timeout message
            // has to be set after the call.
            stopTest();
            tx.setText("Tag not found, try again");
        } else if (bContinue) {
            mHandler.postDelayed(mUpdateTimer, 1000);
        }
    }

    /**
     * The bar is filled and the state goes idle, so a tick already posted returns early instead of
     * reposting itself.
     */
    private void stopTest() {
        progressBar.setProgress(MAX_TESTTIME);
        setState(IDLE_STATE);
    }

    private void setState(int state) {
        // Repeating the current state does nothing, so a second DISCOVERING_TAG_STATE request
        // cannot start another timer chain.
        if (state != mState) {
            mState = state;
            signalStateChanged(mState);
        }
    }

    private void signalStateChanged(int state) {
        switch (state) {
            case IDLE_STATE:
                mStart = false;
                tx.setText(null);
                passBtn.setVisibility(View.VISIBLE);
                failBtn.setVisibility(View.VISIBLE);
                break;
            // Hides the pass button while a tag is being sought, resets the bar to 0 of
            // MAX_TESTTIME and starts the tick chain with an immediate first tick.
            case DISCOVERING_TAG_STATE:
                mStart = true;
                tx.setText(R.string.str_discoveringTag);
                passBtn.setVisibility(View.INVISIBLE);
                failBtn.setVisibility(View.VISIBLE);
                progressBar.setMax(MAX_TESTTIME);
                progressBar.setProgress(0);
                updateTimerView();
                break;
        }
    }

    /**
     * Returns false only when no NFC adapter exists, and in that case checkNFC has already called
     * onCancel.
     */
    protected boolean startTest(boolean forceCheck) {
        mStart = true;
        return checkNFC(forceCheck);
    }

    private boolean checkNFC(boolean forceCheck) {
        boolean bOK = false;
        try {
            // Any exception from the adapter lookup is logged and treated as a failed check, but
            // onCancel is not called then.
            if (!(bOK = checkNfcDevice(forceCheck))) {
                onCancel();
            }
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
        return bOK;
    }

    private boolean checkNfcDevice(boolean forceCheck) {
        boolean bOK = false;
        // Get the default adapter - i.e. the default NFC reader
        if ((mNfcAdapter == null) || forceCheck) {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }
        if (mNfcAdapter == null) {
            // The activity fails, if NFC reader is not available
            toastMsg(R.string.str_nfcError);
        } else {
            bOK = true;
            // A disabled adapter still counts as present, so this returns true; onResume then
            // skips discovery because isEnabled is false.
            if (!mNfcAdapter.isEnabled()) {
                // ACTION_NFC_SETTINGS, which the dialog opens, exists only from API 16, so older
                // devices get no prompt.
                if (Build.VERSION.SDK_INT >= 16) {
                    // for Android 4.1 or later
                    hintNFCNotEnabled(R.string.str_nfcNotEnabled);
                }
            }
        }
        return bOK;
    }

    @TargetApi(16)
    private void hintNFCNotEnabled(int messageID) {
        // The dialog cannot be dismissed by back or outside taps, so one of its two buttons must
        // be pressed.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("NFC not enabled");
        b.setMessage(messageID);
        int nLeftBtnStrID = R.string.cancel;
        int nRightBtnStrID = R.string.settings;
        b.setPositiveButton(nLeftBtnStrID, mDlgClickListener);
        b.setNegativeButton(nRightBtnStrID, mDlgClickListener);
        b.setCancelable(false).show();
    }

    private DialogInterface.OnClickListener mDlgClickListener = new DialogInterface.OnClickListener() {
        @TargetApi(16)
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                // The negative button, labelled with the settings string, opens the system NFC
                // settings; the positive one just closes the dialog.
                case DialogInterface.BUTTON_NEGATIVE:
                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                default:
                    break;
            }
        }
    };


    // Turns foreground dispatch of NFC tags to this activity on or off
    private boolean enableTagDispatch(boolean flag, IntentFilter[] filter, String[][] techLists) {
        boolean bSet = false;
        if (mNfcAdapter != null) {
            try {
                if (flag) {
                    // used/resume the Foreground Dispatch:
                    // this is like a filter - it hooks up the current
                    // activity with the NFC Tag and filters input
                    mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, filter, null);
                } else {
                    // pause foreground NFC Dispatch:
                    // return to the normal (non-activity specific)
                    // NFC scanning activity
                    // i.e. another active service
                    mNfcAdapter.disableForegroundDispatch(this);
                }
                bSet = true;
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return bSet;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
        // startTest runs before the flag is tested, so the adapter is refreshed on every resume. A
        // resume caused by a tag intent clears the flag and leaves the tag result on screen.
        if (startTest(true) && !mOnNewIntentCalled) {
            toastMsg("***   Remove and Put tag   ***");
            if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
                setState(DISCOVERING_TAG_STATE);
            }
        } else {
            mOnNewIntentCalled = false; // Resumed from onNewIntent()
        }
        // Dispatch has to be enabled again on every resume, because onPause turns it off.
        enableTagDispatch(true, null, null); // enable Tag read in foreground
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
        enableTagDispatch(false, null, null); // disable Tag read in foreground
        stopTest();
        // Removing the pending tick stops the countdown from running while the activity is not
        // visible.
        mHandler.removeCallbacks(mUpdateTimer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        try {
            // Both buttons stop the test first, so no timer tick is left running once onOK or
            // onCancel has been called.
            switch (v.getId()) {
                case R.id.btnPass: // Test Pass
                    stopTest();
                    onOK();
                    break;
                case R.id.btnFail: // Test Failed
                    stopTest();
                    onCancel();
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent called");
        // Set before resolveIntent so the onResume that follows knows a tag intent was just
        // handled.
        mOnNewIntentCalled = true;
        resolveIntent(intent);
    }


    /**
     * Formats each byte as two uppercase hex digits, padding with a leading zero; bytes 0x04 and
     * 0xA1 give "04A1".
     */
    private String hexToString(byte[] buf, int size, int start) {
        StringBuffer strBuf = new StringBuffer(size * 2);
        for (int i = start; i < (start + size); i++) {
            if (((int) buf[i] & 0xff) < 0x10) {
                strBuf.append("0");
            }
            strBuf.append(Long.toString((int) buf[i] & 0xff, 16).toUpperCase());
        }
        return strBuf.toString();
    }

    // Parse the NFC read Intent
    void resolveIntent(Intent intent) {
        // 1) Parse the intent and get the action that triggered this intent
        String action = intent.getAction();
        // 2) Check if it was triggered by a tag discovered interruption.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Log.d(TAG, "Got ACTION_TAG_DISCOVERED");
            // By the time this runs, onPause has already set the state to idle, so stopTest only
            // fills the bar and the "TAG found" text stays.
            mHandler.removeCallbacks(mUpdateTimer);
            tx.setText("TAG found");
            stopTest();
            try {
                // 3) Get the Tag object from the Intent:
                // An extra field in the intent extras contains the Tag
                Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                if (tag != null) {
                    byte[] UIDs = tag.getId();
                    String strTag = "";
                    boolean noID = true;
                    // A missing, empty or all-zero UID counts as no ID, and strTag stays empty.
                    if ((UIDs != null) && (UIDs.length != 0)) {
                        for (int j = 0; j < UIDs.length; ++j) {
                            if (UIDs[j] != 0) {
                                noID = false;
                                break;
                            }
                        }
                        if (!noID) {
                            strTag = hexToString(UIDs, UIDs.length, 0);
                        }
                    }

                    // 4) Get Array with the Tag Technologies list
                    String[] techList = tag.getTechList();
                    // Without an ID nothing is shown; with an ID but no tech list, the forward hex
                    // string is shown as it is.
                    if (noID || (techList == null) || techList.length == 0) {
                        if (!strTag.isEmpty()) {
                            toastMsg(strTag);
                            updateTagID(strTag);
                        }
                    } else {
                        // 5) Loop over the Tag Technologies list and
                        // build the tag ID shown in the ListView
                        mTag.setLength(0);
                        for (int i = 0; i < techList.length; i++) {
                            Log.d(TAG, "Tech Name= " + techList[i]);
                            if (techList[i].equals("android.nfc.tech.NfcV")) {
                                // reversed byte order for NfcV
                                for (int k = strTag.length() - 2; k >= 0; k -= 2) {
                                    mTag.append(strTag.charAt(k));
                                    mTag.append(strTag.charAt(k + 1));
                                }
                            } else if (mTag.length() == 0) {
                                mTag.append(strTag);
                            }
                            if (techList[i].equals("android.nfc.tech.MifareClassic")) {
                                // Keeps a MifareClassic handle for a tag that reports that
                                // technology.
                                mTagM = MifareClassic.get(tag);
                            }
                        }
                        if (mTag.length() > 0) {
                            toastMsg(mTag.toString());
                            updateTagID(mTag.toString());
                        }
                    }
                } else {
                    // 6) The intent did not carry a Tag
                    Log.e(TAG, "No EXTRA_TAG in Intent!");
                }
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }

        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Log.d(TAG, "Got ACTION_TECH_DISCOVERED");
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Log.d(TAG, "Got ACTION_NDEF_DISCOVERED");
        } else {
            // Any action other than the three NFC actions calls onCancel.
            Log.e(TAG, "Unknown intent " + intent);
            onCancel();
        }
    }

    private void updateTagID(String str) {
        mArrayAdapter.clear();
        mArrayAdapter.add(str);
    }
}
