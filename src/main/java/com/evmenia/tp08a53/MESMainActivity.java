/*
 * Screen that connects to the MES server as soon as it is created, sends the device serial number
 * once connected and acts on the server's reply. The reply must split into exactly five
 * comma-separated fields. Its model name is mapped onto the Model enum, and the serial, station
 * and model ordinal are stored in preferences. The station then picks MainTestActivity for AT-2
 * and BURN-TEST, or BurnInActivity for BURN, but only when the result field is OK. Every other
 * outcome shows an error dialog with its finish flag set. A connection failure stops and restarts
 * the connection, with no limit on retries.
 */
package com.evmenia.tp08a53;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.evmenia.burnin.manager.BurnInActivity;
import com.cyvator.devinfo.Utility;

public class MESMainActivity extends BaseCompatActivity {
    private static final String TAG = MESMainActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logd("onCreate()");
        // start connect service.
        startConnectMES();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logd("onDestroy()");
        destroyConnectMES();
    }

    @Override
    public void onConnectComplete() {
        // start send device serial no
        String device_serialno = Utility.loadDeviceInfo("ro.serialno");
        logd("onConnectComplete() : " + device_serialno);
        // Sent only if a connection task exists; otherwise the serial is dropped without error.
        sendTCPMessage(device_serialno);
    }

    @Override
    public void onConnectException() {
        logd("onConnectException()");
        // startConnectMES calls destroyConnectMES itself, so the retry always runs on a newly
        // built task.
        stopConnectMES();
        // try again
        startConnectMES();
    }

    @Override
    public void messageReceived(String message) {
        // The base call stops the connection task before the reply is parsed.
        super.messageReceived(message);

        // parse message
        // message 結構為result,serialno,work_order,model_name,test_station 索引值為0~4
        // 可依據test_station 來決定要執行那個test case.
        // result 一定要顯示在螢幕上
        String[] msg = message.split(",");

        logd("response " + message);

        // split drops trailing empty strings, so "OK,SN1,WO1,TP08A53-2GB-B," gives 4 fields and is
        // rejected. A reply with an extra comma inside a field gives 6 fields and is rejected too.
        int size = msg.length;
        logd("size : " + size);
        if (size == 5) {
            String result = msg[0];
            String serialno = msg[1];
            String work_order = msg[2];
            String model_name = msg[3];
            String test_station = msg[4];

            // enum names use '_' instead of '-'
            model_name = model_name.replace("-", "_");

            try {
                // valueOf is case-sensitive and throws IllegalArgumentException for any name not
                // in Model, which the catch below reports as an unknown model.
                Model model = Model.valueOf(model_name);
                logd("result " + result + ", serialno : " + serialno
                        + ", work_order : " + work_order + ", model_name : "
                        + model_name + ", test_station : " + test_station
                        + ", model : " + model + ", type : " + model.getType());

                // 儲存 MES serialno.
                PreferenceFinder.storagePrefsDeviceSerialNo(serialno);
                // storage test station.
                PreferenceFinder.storagePrefsLogPathValue(test_station);
                // storage model, as TestMainActivity does.
                PreferenceFinder.storagePrefsModelNameValue(model.ordinal());

                // Preferences are written before the result and station are checked, so an NG
                // reply or an unrecognized station still overwrites them.
                if (test_station.equalsIgnoreCase(Constants.FUNCTION_TEST_LOG_PATH)) {
                    if (result.equalsIgnoreCase(Constants.MES_SERIAL_RESULT_OK)) {
                        // start AT2 test
                        startTestProgram(model.getType(), test_station);
                    }
                    else {
                        showMessageDialog("Error", message);
                    }
                }
                else if (test_station.equalsIgnoreCase(Constants.BURN_IN_LOG_PATH)) {
                    if (result.equalsIgnoreCase(Constants.MES_SERIAL_RESULT_OK)) {
                        // start burn in test
                        startBurnInTestProgram();
                    }
                    else {
                        showMessageDialog("Error", message);
                    }
                }
                else if (test_station.equalsIgnoreCase(Constants.BURN_TEST_LOG_PATH)) {
                    if (result.equalsIgnoreCase(Constants.MES_SERIAL_RESULT_OK)) {
                        // start burn test
                        startTestProgram(model.getType(), test_station);
                    }
                    else {
                        showMessageDialog("Error", message);
                    }
                }
                else {
                    showMessageDialog("Error", message);
                }
            } catch (Exception e) {
                // The catch covers the whole block, so a failure while storing preferences or
                // launching an activity is also reported as an unknown model name.
                loge("Exception : " + e.toString(), e);
                toastMsg("Unknown Model Name : " + model_name);
                showMessageDialog("Error", message);
            }
        }
        else {
            // toastMsg posts to the UI thread, so this works on whichever thread delivers the
            // reply.
            toastMsg("Unknown Value Response : " + message);
            showMessageDialog("Error", message);
        }
    }

    private void sendTCPMessage(String msg) {
        if (mConnectTask != null) {
            mConnectTask.sendTCPMessage(msg, false);
        }
    }

    /**
     * The model type goes under TEST_NAME and the station under TEST_MODEL_NAME. MainTestActivity
     * reads them back as model_type and station. finish() closes this activity, so its onDestroy
     * tears down the connection.
     */
    private void startTestProgram(int type, String station) {
        // set test program
        TestClassUtility.getInstance(this).setTestProgram(type);

        final Intent intent = new Intent();
        intent.setClass(this, MainTestActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.TEST_NAME, type);
        intent.putExtra(Constants.TEST_MODEL_NAME, station); // station
        startActivity(intent);
        finish();
    }

    /**
     * No extras are added here, unlike startTestProgram.
     */
    private void startBurnInTestProgram() {

        final Intent intent = new Intent();
        intent.setClass(this, BurnInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showMessageDialog(String title, String msg) {
        // The finish flag is always true for this screen's dialogs, and the base method skips the
        // dialog when no connection task exists.
        super.showMessageDialog(title, msg, true);
    }

    private void toastMsg(final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
                        .show();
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
