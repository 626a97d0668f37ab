/*
 * Wraps the serial port base class. openDevice stores the path and baud rate and then calls the
 * inherited open, and closeDevice calls close. Data arriving through the onDataReceived override
 * goes to the single registered listener, or is only logged when no listener is set.
 */
package com.cyvator.serial;

import android.util.Log;

import android_serialport_api.SerialPortLib;

import java.io.IOException;

/**
 * Class for serial port  device
 *
 */
public class SerialLib extends SerialPortLib {

    private static final String TAG = "IEISerialLib";
    public static final String EMUALDEVICE4_0 = "/dev/ttyS0";
    /**
     * Holds at most one listener. A later setPortDataListener call replaces it, and passing null
     * stops forwarding.
     */
    private OnPortDataListener mListener = null;

    public interface OnPortDataListener {
        public void onReceived(byte[] buffer, int size);
    }

    public void setPortDataListener(OnPortDataListener listener) {
        mListener = listener;
    }
    /**
     * Synchronized together with closeDevice on this instance, so open and close calls never run
     * at the same time.
     */
    public synchronized boolean openDevice( String devPath, int baudrate)
            throws Exception {
        mDevicePath = devPath;
        mBaudrate = baudrate;
        Log.d(TAG, "Serial Device:" + devPath + " ,Baudrate:" + baudrate);
        boolean ret = open();
        if (!ret) {
            Log.d(TAG, String.format("Couldn't open device: %s", mDevicePath));
        }
        return ret;
    }

    public synchronized boolean closeDevice() throws Exception {
        boolean ret = close();
        if (!ret) {
            Log.d(TAG, "close error");
        }
        return ret;
    }

    @Override
    public boolean write(byte[] data, int length) throws IOException {
        return super.write(data, length);
    }

    /**
     * Puts the byte in a one-element array and sends it through the two-argument write.
     */
    public boolean write(byte data) throws IOException {
        byte[] buffer = new byte[1];
        buffer[0] = data;
        return write(buffer, 1);
    }

    @Override
    protected void onDataReceived(byte[] buffer, int size) {
        if (mListener != null) {
            mListener.onReceived(buffer,size);
        }
        else
            Log.d(TAG,"Serial - NO lister registered !");
    }
}
