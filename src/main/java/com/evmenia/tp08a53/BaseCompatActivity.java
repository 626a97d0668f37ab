/*
 * Shared base activity that owns the MES connection task and the message manager, and receives the
 * TCP client callbacks. Starting a connection first destroys any current task, then builds and
 * executes a new ConnectTask. stopConnectMES cancels the task but keeps the reference;
 * destroyConnectMES also clears it. By default the connect callbacks do nothing, and any received
 * message stops the connection.
 */
package com.evmenia.tp08a53;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evmenia.mes.ConnectTask;
import com.evmenia.mes.MessageManager;
import com.evmenia.mes.TCPClient;

public class BaseCompatActivity extends AppCompatActivity implements TCPClient.OnMessageReceived {
    private static final String TAG = BaseCompatActivity.class.getSimpleName();

	// connect MES server.
	protected ConnectTask mConnectTask;
    protected MessageManager mMessageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is created here and released in onDestroy, so upload dialog calls made
        // outside that window are skipped by their null checks.
        if (mMessageManager == null) {
            mMessageManager = new MessageManager(this);
        }
    }

    /**
     * upload file.
     */
    public void startUploadFile() {
        logd("startUploadFile()");
        startConnectMES();
        // show message ui
        if (mMessageManager != null) {
            mMessageManager.showUploadDialog();
        }

    }

    /**
     * cancel upload dialog
     */
    public void stopUploadFile() {
        logd("stopUploadFile()");
        if (mMessageManager != null) {
            mMessageManager.cancelUploadDialog();
        }
    }

    /**
     * start connect MES server.
     */
    public void startConnectMES() {
        // Because this clears mConnectTask, the null check below always passes and every call
        // creates a fresh task.
        destroyConnectMES();

        logd("startConnectMES() mConnectTask : " + mConnectTask);
        if (mConnectTask == null) {
            mConnectTask = new ConnectTask(this, mMessageManager);
            logd("****startConnectMES() mConnectTask : " + mConnectTask);
            mConnectTask.execute("");
        }
    }

    public void stopConnectMES() {
        logd("stopConnectMES() mConnectTask : " + mConnectTask);
        if (mConnectTask != null) {
            // The reference is kept, so showMessageDialog can still reach the task after a stop.
            mConnectTask.cancel(true);
            mConnectTask.stopConnectTask();
        }
    }

    public void destroyConnectMES() {
        logd("destroyConnectMES() mConnectTask : " + mConnectTask);
        if (mConnectTask != null) {
            mConnectTask.cancel(true);
            mConnectTask.stopConnectTask();
            mConnectTask = null;
        }
    }

    /**
     * Without a task, for example after destroyConnectMES, the dialog is not shown at all.
     */
    public void showMessageDialog(String title, String msg, boolean finish) {

        if (mConnectTask != null) {
            mConnectTask.showMessageDialog(this, title, msg, finish);
        }
    }

    @Override
    public void onConnectComplete() {
    }

    @Override
    public void onConnectException() {
    }

    @Override
    public void messageReceived(String message) {
        stopConnectMES();
    }

    @Override
    protected void onDestroy() {
        // The connection task is not touched here; MESMainActivity destroys it in its own
        // onDestroy.
        super.onDestroy();
        logd("onDestroy() mMessageManager cleanAllMessage");
        if (mMessageManager != null) {
            mMessageManager.cleanAllMessage();
            mMessageManager = null;
        }
    }

    private void logd(String msg) {
        Logs.d(TAG, msg);
    }
}
