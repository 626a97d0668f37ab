/*
 * Runs the MES connection as an AsyncTask. The background thread waits for Wi-Fi and uploads a log
 * file chosen by the host activity's type. Then, when the auto-run MES preference is set, it
 * blocks inside a TCPClient until the socket ends. Client callbacks close the connect dialog
 * through MessageManager and are forwarded to the host activity; received text travels through
 * publishProgress to onProgressUpdate on the UI thread. While the client runs, other threads call
 * sendTCPMessage to write prefixed records and stopConnectTask to close the socket, which lets
 * doInBackground return.
 */
package com.evmenia.mes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evmenia.burnin.manager.BurnInActivity;
import com.evmenia.tp08a53.BaseCompatActivity;
import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.PreferenceFinder;
import com.evmenia.tp08a53.R;
import com.evmenia.tp08a53.TestResultActivity;
import com.evmenia.upload.UploadLogFile;

import java.io.IOException;

public class ConnectTask extends AsyncTask<String, String, TCPClient>{
    
    private static final String TAG = ConnectTask.class.getSimpleName();
    private Activity mActivity;
    private TCPClient mTCPClient;
    private MessageManager mMessageManager;
    private TCPClient.OnMessageReceived mReceived;
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;
    
    private static final String UPLOAD_MES_TEST_START = "09,";
    private static final String UPLOAD_MES_LOG_START = "10,";
    
    public ConnectTask (Activity activity, MessageManager messageManager) {
        mActivity=activity;
        // The activity must implement TCPClient.OnMessageReceived, or this cast throws
        // ClassCastException.
        mReceived = (TCPClient.OnMessageReceived) activity;
        mMessageManager = messageManager;
        mConnectivityManager = (ConnectivityManager) mActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
    }
    
    @Override
    protected TCPClient doInBackground(String... message) {
        
        // wait 3s before checking the Wi-Fi state
        try {
           Thread.sleep(3000);
        } catch (InterruptedException e) {}
        
        // Wi-Fi is only switched on here, never off; the polling below then waits for a
        // connection.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        
        NetworkInfo networkinfo;
        // wait up to about 30s for a Wi-Fi connection
        int index = 0;
        // The loop leaves on a Wi-Fi connection, on cancel, or after 31 one-second waits. index
        // counts 1, 2, ... and the loop breaks once it reaches 31, which is about 31 s on top of
        // the 3 s wait above.
        while(!isCancelled()){
              networkinfo = mConnectivityManager.getActiveNetworkInfo();
              try {
                    if (networkinfo != null && networkinfo.getType() == ConnectivityManager.TYPE_WIFI && networkinfo.isConnected()) {
                            logd("Wifi is connected");
                            break;
                    } else {
                        Thread.sleep(1000);
                        logd("count : "+ index);
                        index++;
                        if (index > 30) {
                             logd("No Wifi is connected!!");
                             break;
                        }else{
                            continue;
                        }                            
                    }
              } catch (InterruptedException e) {
                  logd("InterruptedException : "+e.toString());
                  // An interrupted sleep skips index++, so it does not count toward the limit; a
                  // cancel still ends the loop through isCancelled().
                  continue;
              }
        }
        
        // Only whether Wi-Fi is enabled is checked here, not whether it is connected, so a timeout
        // with Wi-Fi on still goes on to upload and connect.
        if (!mWifiManager.isWifiEnabled()) {
            logd("Wifi enable failed");
            return null;
        }
        
        // The upload runs on this background thread before any socket is opened.
        uploadLogFile();
        
        // run() blocks this thread until the socket ends or fails. The task always returns null.
        // A task cancelled before this has no client for stopConnectTask to stop, so it connects
        // no more.
        if (PreferenceFinder.getPrefsAutoRunMESValue() && !isCancelled()) {
        //start Socket connect
            mTCPClient = new TCPClient(new TCPClient.OnMessageReceived() {
                
                @Override
                public void messageReceived(String message) {
                    // This callback runs on the task's background thread inside run();
                    // publishProgress hands the text to onProgressUpdate on the UI thread.
                    publishProgress(message);
                }
                
                @Override
                public void onConnectComplete() {
                    if (mMessageManager != null) {
                        mMessageManager.cancelConnectDialog();
                    }
                    if (mReceived != null) {
                        mReceived.onConnectComplete();
                    }
                }
                @Override
                public void onConnectException() {
                    logd("onConnectException");
                    if (mMessageManager != null) {
                        mMessageManager.cancelConnectDialog();
                    }
                    if (mReceived != null) {
                        mReceived.onConnectException();
                    }
                }
            });
            mTCPClient.run();
        }
        return null;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // Uses the same preference check as doInBackground, so the connect dialog is queued with
        // no delay only when auto-run is on.
        if (PreferenceFinder.getPrefsAutoRunMESValue() && mMessageManager != null) {
            mMessageManager.showConnectDialog(0);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Any server message closes both the connect and upload dialogs before it is passed on.
        // Only values[0] is used because the callback above publishes one string at a time.
        if (mMessageManager != null) {
            mMessageManager.cancelConnectDialog();
            mMessageManager.cancelUploadDialog();
        }
        if (mReceived != null) {
            mReceived.messageReceived(values[0]);
        }
    }
    
    public void stopConnectTask(){
        logd("stopConnectTask() mTCPClient : "+mTCPClient);
        try {
            // Clearing mTCPClient makes a second call a no-op. An IOException from shutting down
            // the socket is logged, not rethrown.
            if (mTCPClient != null) {
                mTCPClient.stopClient();
                mTCPClient = null;
            }
        } catch (IOException e) {
            loge("Exception : "+e.toString(), e);
        }
    }
    
    public void sendTCPMessage(String message, boolean ack) {
        logd("sendTCPMessage");
        if (mMessageManager != null) {
            // Schedules the connect dialog after EXCEPTION_DELAY_START/200 = 10000/200 = 50 ms. A
            // reply closes it through onProgressUpdate; otherwise MessageHandler closes it after
            // 60 s. It is shown even when no client exists.
            mMessageManager.showConnectDialog(TCPClient.EXCEPTION_DELAY_START/200);
        }
        String header;
        if (mTCPClient != null) {
            // ack selects the record header: true gives "10," and false gives "09,". For example,
            // message "ABC" with ack false is sent as "09,ABC".
            if (ack) {
                header = UPLOAD_MES_LOG_START;
            } else {
                header = UPLOAD_MES_TEST_START;
            }
            String temp = header + message;
            try {
                // The record is encoded with the platform default charset. The header keeps the
                // byte array non-empty, so offset 0 passes the bounds check in sendBytes. Nothing
                // is written before run() has opened the streams.
                mTCPClient.sendBytes(temp.getBytes(), 0, temp.getBytes().length);
            } catch (IOException e) {
                loge("IOException : "+e.toString(), e);
            }
        }
    }
    
    private void uploadLogFile() {
        logd("uploadLogFile() mActivity : "+mActivity);
        // Activities of any other type upload nothing.
        if (mActivity instanceof BurnInActivity) {
            BurnInActivity bia = (BurnInActivity)mActivity;
            UploadLogFile upload = new UploadLogFile(bia, bia.getMyTestManager());
            upload.runBurnInTestLog();
        } else if (mActivity instanceof TestResultActivity) {
            TestResultActivity tra = (TestResultActivity) mActivity;
            UploadLogFile upload = new UploadLogFile(tra, tra.getData());
            upload.runTestProgramLog();
        }
    }

    /**
     * The dialog is built on mActivity, not on the activity passed in. It cannot be cancelled, so
     * OK is its only exit; OK optionally finishes mActivity and then calls destroyConnectMES on
     * the given activity.
     */
    public void showMessageDialog(final BaseCompatActivity activity, String title, String msg, final boolean finish) {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        if (finish) {
                            mActivity.finish();
                        }
                        activity.destroyConnectMES();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    private void toastMsg(final String msg) {
        // Posted to the UI thread, so it may be called from doInBackground.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // here is the content what wants to show
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void toastMsg(final int resId) {
        // Resolves the string resource on the calling thread, then shows it the same way as above.
        final String msg = mActivity.getResources().getString(resId);
        toastMsg(msg);
    }
    
    private void logd(String msg) {
        Logs.d(TAG, msg);
    }
    
    private void loge(String msg, Exception e) {
        Logs.e(TAG, msg, e);
    }
}
