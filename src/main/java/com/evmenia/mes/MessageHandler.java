/*
 * Turns four message codes into showing and closing two ProgressDialogs, a connect dialog and an
 * upload dialog, on the looper passed in; MessageManager supplies that looper from its own thread.
 * Each dialog field is non-null only while its dialog is shown, so repeated show messages reuse
 * the open dialog. Every show of the connect dialog also queues a delayed dismiss message, and
 * each dismiss clears all such pending messages.
 */
package com.evmenia.mes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.R;

public class MessageHandler extends Handler{
    private static final boolean DEBUG = false;
    private static final String TAG = MessageHandler.class.getSimpleName();
    
    /**
     * These are the values of msg.what; any other code is ignored.
     */
    public static final int HANDLER_CREATE_CONNECT_DIALOG = 0;
    public static final int HANDLER_DISSMIS_CONNECT_DIALOG = 1;
    public static final int HANDLER_CREATE_UPLOAD_DIALOG = 2;
    public static final int HANDLER_DISSMIS_UPLOAD_DIALOG = 3;
    
    private ProgressDialog mConnectDialog=null;    
    private ProgressDialog mProgressDialog;

    
    private Activity mActivity;
    
    public MessageHandler (Activity activity,Looper looper) {
        super(looper);
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
       
        logd("handleMessage() msg.what : "+msg.what);
        switch (msg.what) {
        case HANDLER_CREATE_CONNECT_DIALOG:
            showConnectDialog();
            break;
        case HANDLER_DISSMIS_CONNECT_DIALOG:
            dismissConnectDialog();
            break;
        case HANDLER_CREATE_UPLOAD_DIALOG:
            showProgressDialog();
            break;
        case HANDLER_DISSMIS_UPLOAD_DIALOG:
            dismissProgressDialog();
            break;
        default:
            break;
        }
    }
    
    /**
     * Every call queues another 60 s dismiss even when the dialog is already shown, so the
     * earliest one wins. Shows at 0 s and 30 s close the dialog at 60 s, and that dismiss removes
     * the one due at 90 s.
     */
    private void showConnectDialog() {
        if(mConnectDialog == null) {
            mConnectDialog = new ProgressDialog(mActivity);
            logd("****showConnectDialog() mConnectDialog : "+mConnectDialog);
            mConnectDialog.setMessage("Please to wait a moment...");
            mConnectDialog.setCancelable(false);//can't be cancel by press BACK
            mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    logd("mConnectDialog onCancel");
                    // Posted by cancel(), so a newer dialog may be shown by now; it is kept.
                    if (mConnectDialog == dialog) {
                        mConnectDialog = null;
                        removeMessages(HANDLER_DISSMIS_CONNECT_DIALOG);
                    }
                }
            });
            mConnectDialog.show();
        }
        // dismiss the connect dialog automatically after 60s
        sendEmptyMessageDelayed(HANDLER_DISSMIS_CONNECT_DIALOG, 60000);
    }
    
    /**
     * Public so MessageManager can close the dialog directly during teardown. cancel() fires the
     * cancel listener, which by then finds the field already cleared or replaced.
     */
    public void dismissConnectDialog() {
        logd("***dismissConnectDialog() mConnectDialog : "+mConnectDialog);
        if (mConnectDialog != null) {
            mConnectDialog.cancel();
            mConnectDialog = null;
        }
        removeMessages(HANDLER_DISSMIS_CONNECT_DIALOG);
    }
    
    
    /**
     * The upload dialog has no timeout; only a dismiss message or dismissProgressDialog closes it,
     * and dismiss() fires no cancel listener.
     */
    private void showProgressDialog () {       
        if(mProgressDialog == null){
            mProgressDialog = new ProgressDialog(mActivity);
            logd("+++showProgressDialog() mProgressDialog : "+ mProgressDialog);
            mProgressDialog.setMessage(mActivity.getString(R.string.upload_connect_server));
            mProgressDialog.setCancelable(false);//can't be cancel by press BACK
            mProgressDialog.show();
        }
    }
    
    public void dismissProgressDialog () {
        logd("+++dismissProgressDialog() mProgressDialog : "+mProgressDialog);
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    private void logd(String msg) {
        // DEBUG is false, so debug logging is off, while loge always logs.
        if (DEBUG) Logs.d(TAG, msg);
    }
    
    private void loge(String msg, Exception e) {
        Logs.e(TAG, msg, e);
    }
}
