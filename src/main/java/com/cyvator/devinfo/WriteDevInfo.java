/*
 * Writes a system property given by its raw name and checks the stored value later through a
 * Handler. writeDeviceInfo sets the property and the force-update property, then posts a message
 * holding the name and value with a 2-second delay. CheckHandler reads the property back, compares
 * it as text and reports STATUS_OK or STATUS_NG to the listener. Each write posts its own check,
 * so several can be pending at once, and cancel drops all of them.
 */
package com.cyvator.devinfo;

import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

public class WriteDevInfo {
    private static final String TAG = WriteDevInfo.class.getSimpleName();
    private final String PROP_FORCE_UPDATE = "devinfo.force.update";
    public static final int STATUS_NG = 0;
    public static final int STATUS_OK = 1;
    private OnWriteDevInfoCompletion mListener;
    private final Handler mHandler;
    private static final int HANDLER_CHECK_PROPERTY = 0;
    
    public WriteDevInfo() {
        // Handler's no-argument constructor binds to the Looper of the thread that builds this
        // object, so checks run on that thread and that thread must have a Looper.
        mHandler = new CheckHandler();
    }
    
    public void setListener(OnWriteDevInfoCompletion listener) {
        mListener = listener;
    }
    
    public synchronized boolean writeDeviceInfo(String deviceInfo, String info) {
        Log.d(TAG, "Writting " + deviceInfo + ", value : " + info);
        // With a null name or value nothing is written, yet a check is still posted and true is
        // returned.
        if (deviceInfo != null && info != null) {
            SystemProperties.set(deviceInfo, info);
            forceUpdate();
        }
        sendCheckMessage(deviceInfo, info);
        return true;
    }
    
    private void forceUpdate() {
        SystemProperties.set(PROP_FORCE_UPDATE, "allow");
    }
    
    private void sendCheckMessage(String deviceInfo, String info) {
        String[] nameAndValue = {deviceInfo, info};
        Message msg = new Message();
        msg.what = HANDLER_CHECK_PROPERTY;
        msg.obj = nameAndValue;
        mHandler.sendMessageDelayed(msg, 2000);
    }
    
    private class CheckHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case HANDLER_CHECK_PROPERTY: {
                    String[] nameAndValue = (String[])msg.obj;
                    String deviceInfo = nameAndValue[0];
                    String info = nameAndValue[1];
                    boolean res = false;
                    String reason = null;
                    String property = Utility.loadDeviceInfo(deviceInfo);
                    res = property.equals(info);
                    if (res == false) {
                        reason = "Reason: Write \"" + info + "\" but get \""
                                + property + "\".";
                    }
                    if (mListener != null) {
                        Log.d(TAG, "Calling listener");
                        mListener.onWrittenCompletion(res ? STATUS_OK : STATUS_NG,
                                deviceInfo, reason);
                    }
                    break;
                }
            }
        }
    }
    
    public void cancel() {
        if (mHandler != null) {
            // Passing null removes every pending check message, so no listener call follows for
            // any of them.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
    
    public interface OnWriteDevInfoCompletion {
        void onWrittenCompletion(int result, String deviceInfo, String reason);
    }
}
