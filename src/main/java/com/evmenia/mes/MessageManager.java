/*
 * Lets callers drive the MES dialogs from any thread. It starts a HandlerThread named "MES
 * Message" and posts message codes to a MessageHandler on that thread's looper, so all dialog work
 * runs there in posting order. cleanAllMessage ends that thread and clears the handler. After
 * that, the other methods must not be called, because mMessageHandler is null.
 */
package com.evmenia.mes;

import android.app.Activity;
import android.os.HandlerThread;

import com.evmenia.tp08a53.Logs;

public class MessageManager {
    private static final boolean DEBUG = false;
    private static final String TAG = MessageManager.class.getSimpleName();
    
    private Activity mActivity;
    private HandlerThread mHandlerThread;
    private MessageHandler mMessageHandler;
    
    public MessageManager (Activity activity) {
        mActivity = activity;
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("MES Message");
            mHandlerThread.start();
        }
        if (mMessageHandler == null) {
            // getLooper() waits until the thread started above has its looper ready.
            mMessageHandler = new MessageHandler(activity,mHandlerThread.getLooper());
        }
    }
    
    public void showConnectDialog(long delay) {
        logd("showConnectDialog()");
        // delay is in milliseconds; a delay of 0 shows the dialog on the next turn of the handler
        // thread.
        mMessageHandler.sendEmptyMessageDelayed(MessageHandler.HANDLER_CREATE_CONNECT_DIALOG, delay);
    }
    
    public void cancelConnectDialog() {
        logd("cancelConnectDialog()");
        mMessageHandler.sendEmptyMessage(MessageHandler.HANDLER_DISSMIS_CONNECT_DIALOG);
    }
    
    public void showUploadDialog() {
        logd("showUploadDialog()");
        mMessageHandler.sendEmptyMessage(MessageHandler.HANDLER_CREATE_UPLOAD_DIALOG);
    }
    
    public void cancelUploadDialog() {
        logd("cancelUploadDialog()");
        mMessageHandler.sendEmptyMessage(MessageHandler.HANDLER_DISSMIS_UPLOAD_DIALOG);
    }
    
    public void cleanAllMessage() {
        logd("cleanAllMessage()");
        if (mHandlerThread != null) {
            // A dialog dismissed from this thread posts its dismiss to its own thread, and
            // quitSafely still runs what is due there; pending shows and auto-dismiss are dropped.
            mMessageHandler.removeCallbacksAndMessages(null);
            mMessageHandler.dismissConnectDialog();
            mMessageHandler.dismissProgressDialog();
            mHandlerThread.quitSafely();
            mHandlerThread.interrupt();
            mHandlerThread = null;
        }
        
        // Runs even when the thread is already gone; a second call finds both fields null and does
        // nothing.
        if (mMessageHandler != null) {
            mMessageHandler.removeCallbacksAndMessages(null);
            mMessageHandler = null;
        }
    }
    
    private void logd(String msg) {
        if (DEBUG) Logs.d(TAG, msg);
    }
}
