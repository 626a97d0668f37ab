package com.evmenia.mes;

import android.os.SystemProperties;

import com.evmenia.tp08a53.Logs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A single-use blocking client. run() holds the caller's thread until the server closes the
 * connection or an error occurs.
 */
public class TCPClient {
    private static final String TAG = TCPClient.class.getSimpleName();
    
    public static final String SERVER_IP = "10.12.56.2"; //default server IP address
    // the system property that names the server address instead
    public static final String SERVER_IP_PROPERTY = "mes.server.ip";
    public static final int SERVER_PORT = 16800;
    /**
     * Milliseconds to wait before onConnectException is reported.
     */
    public static final int EXCEPTION_DELAY_START = 10000;
    // sends message received notifications
    private volatile OnMessageReceived mMessageListener = null;
    // set while the client is running
    private volatile boolean mRun = false;
    // used to send messages
    private DataOutputStream mDataOutputStream;
    // used to read messages from the server
    private DataInputStream mDataInputStream;
    private volatile Socket mSocket;
    private String mServerMessage;

    /**
     * Constructor of the class. OnMessagedReceived listens for the messages received from server
     */
    public TCPClient(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    /**
     * Send the given bytes to the server
     *
     * @param data bytes to send
     * @param offset start offset in data
     * @param count number of bytes to send
     */
    public void sendBytes(byte[] data, int offset, int count) throws IOException {
        // An empty array always fails the offset check, even when count is 0. Bytes are dropped
        // when no stream is open, that is, before run() connects or after it closes.
        if (count < 0) {
            throw new IllegalArgumentException("Negative length not allowed");
        }
        if (offset < 0 || offset >= data.length) {
            throw new IndexOutOfBoundsException("Out of bounds: " + offset);
        }
        
        if (mDataOutputStream != null && count > 0) {
            mDataOutputStream.write(data, offset, count);
        }
    }

    /**
     * Close the connection and release the members
     */
    public void stopClient() throws IOException {
        // Shutting down input makes the blocked read in run() return -1, and run() then closes the
        // socket and clears mSocket, so output is shut down first, on a local copy. A stop while
        // run() still connects clears mRun, which run() checks before it reads. Clearing the
        // listener stops all later callbacks, including onConnectException.
        logd("stopClient()");
        mRun = false;
        
        Socket socket = mSocket;
        if (socket != null) {
            socket.shutdownOutput();
            socket.shutdownInput();
        }
        
        mMessageListener = null;
        mServerMessage = null;
    }

    public void run() {

        mRun = true;

        try {
            
            InetAddress serverAddr = InetAddress.getByName(SystemProperties.get(SERVER_IP_PROPERTY, SERVER_IP));
            // Blocks until connected or throws. Lookup and connect failures go to the outer catch.
            mSocket = new Socket(serverAddr, SERVER_PORT);

            try {
                //sends the message to the server
                mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());

                //receives the message which the server sends back
                mDataInputStream = new DataInputStream(mSocket.getInputStream());
                
                // Fires before the first read, so the caller may send right away.
                OnMessageReceived listener = mMessageListener;
                if (mSocket.isConnected() && listener != null) {
                    listener.onConnectComplete();
                }
                
                byte[] buffer = new byte[4096];
                int readLen;
                // Each read, up to 4096 bytes, becomes one message. Messages that are split across
                // reads or merged into one read are not reassembled.
                while (mRun && (readLen = mDataInputStream.read(buffer)) != -1) {
                    byte[] receData = new byte[readLen];  
                    System.arraycopy(buffer, 0, receData, 0, readLen);
                    // Text is decoded as GB2312 and trimmed, so an all-whitespace read delivers
                    // "".
                    mServerMessage = new String(receData, "GB2312").trim();
                    listener = mMessageListener;
                    if (mServerMessage != null && listener != null) {
                        //pass the received message to the listener
                        listener.messageReceived(mServerMessage);
                    }
                }

            } catch (Exception e) {
                loge("S: Error", e);
                logd("S: Delay : " + EXCEPTION_DELAY_START);
                try {                      
                    // Both failure paths wait 10 s on this thread before calling
                    // onConnectException, unless a stop (the task's cancel) interrupts the wait.
                    Thread.sleep(EXCEPTION_DELAY_START); 
                } catch (InterruptedException e1) {
                    return;
                }
                logd("S: Delay OK");
                OnMessageReceived listener = mMessageListener;
                if (listener != null) {
                    listener.onConnectException();
                }
            } finally {
                //the socket must be closed. It is not possible to reconnect to this socket after it is closed, which means a new socket instance has to be created.
                logd("clsoe Socket");
                // This runs after a normal end and after an error alike. A new Socket is needed
                // for every connection.
                if (mSocket != null) {
                    mSocket.close();
                    mSocket = null;
                }
                if (mDataInputStream != null) {
                    mDataInputStream.close();
                    mDataInputStream = null;
                }
                
                if (mDataOutputStream != null) {
                    mDataOutputStream.close();
                    mDataOutputStream = null;
                }
            }

        } catch (Exception e) {
            Logs.e(TAG, "C: Error", e);
            logd("C: Delay : " + EXCEPTION_DELAY_START);
            try {                      
                 Thread.sleep(EXCEPTION_DELAY_START);
            } catch (InterruptedException e1) {
                return;
            }
            logd("C: Delay OK");
            OnMessageReceived listener = mMessageListener;
            if (listener != null) {
                listener.onConnectException();
            }
        }
    }

    //Callbacks for received messages and the connection state
    public interface OnMessageReceived {
        public void messageReceived(String message);
        public void onConnectComplete();
        public void onConnectException();
    }
    
    public void logd (String msg) {
        Logs.d(TAG, msg);
    }
    
    public void loge (String msg) {
        Logs.e(TAG, msg);
    }
    
    public void loge (String msg, Exception e) {
        Logs.e(TAG, msg, e);
    }
}
