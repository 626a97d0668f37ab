/*
 * Reads and writes two serial numbers kept as Android system properties, and can fetch one from a
 * TCP server. writeSN stores values into the properties named in mSN_Prop and sets an update flag
 * property through forceUpdate; readSN reads them back, either all together or by index. requestSN
 * copies the host into mServer, starts a thread that runs getSerialNumber, and waits up to 2000 ms
 * for that thread's notify on mSerialNumber. The worker parses the reply into mSerialNumber, and
 * requestSN returns that same shared object to every caller.
 */
package com.cyvator.serialno;

import android.os.SystemProperties;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public final class SerialNo {

    private static final String TAG = "SerialNoLib";
    public static final String PROP_BOARD_SN = "devinfo.board.serial";
    public static final String PROP_PRODUCT_SN = "devinfo.product.serial";
    private final String PROP_FORCE_UPDATE = "devinfo.force.update";
    public static final int SERVERPORT = 7890;
    /**
     * Created lazily by getInstance. The public constructor still allows separate instances.
     */
    private static SerialNo mInstance = null;

    /**
     * The array index is the SN index used by readSN and writeSN. BOARD_SN selects the first
     * property, PRODUCT_SN the second, and NUM_OF_SN equals the array length.
     */
    String[] mSN_Prop = {PROP_BOARD_SN,PROP_PRODUCT_SN};	//Support only 2 serial numbers
    public static final int BOARD_SN = 0;
    public static final int PRODUCT_SN = 1;
    public static final int NUM_OF_SN = 2;

    /**
     * Codes stored in SerialNumber.error. Success is 0, and -1 is set at the start of each request
     * and stays there if no valid reply is parsed.
     */
    public final class ERR {
        public static final int UNKNOWN_HOST = 1;
        public static final int IO = 2;
        public static final int CREATE_SOCKET = 3;
    }

    public final class SerialNumber {
        public String   strSN;
        public int      error;
    }

    /**
     * Reused by every request, so a result returned earlier changes on the next requestSN. It is
     * also the monitor for the worker's notify.
     */
    public SerialNumber mSerialNumber = new SerialNumber();

    public Socket mSocket;
    public StringBuilder mServer = new StringBuilder();

    public static SerialNo getInstance() {
        if (mInstance == null) {
            mInstance = new SerialNo();
        }
        return mInstance;
    }

    public SerialNo() {

    }

    public StringBuilder mstrReadBuf = new StringBuilder();

    /**
     * Expects exactly two values split by ';'. For example, "B1;P2" writes B1 to the board
     * property and P2 to the product property. "B1" and "B1;P2;X" return false without writing
     * anything. "B1;" also returns false, because split drops the trailing empty string.
     * forceUpdate runs after each property, so it runs twice on success.
     */
    public synchronized boolean writeSN(String serialNumber) {
        boolean ret;
        try {
            if ((serialNumber == null) || (serialNumber.isEmpty())) {
                ret = false;
            } else {
                int index=0;
                boolean chgflag = false;
                String[] strArray = serialNumber.split(";");
                if(strArray.length != NUM_OF_SN)
                {
                    return false;
                }
                //Write all SN
                for(String strSN:strArray) {
                    Log.d(TAG, "Write SN# " + index + ": " + strSN);
                    SystemProperties.set(mSN_Prop[index], strSN);
                    forceUpdate();
                    chgflag = true;
                    index++;
                }
                ret = chgflag;
            }
        }catch (Exception e) {
            Log.d(TAG, "Failed to write SN#");
            Log.v(TAG, e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Runs on a new thread each time requestSN is called.
     */
    Runnable requestSN_Run = new Runnable() {
        @Override
        public void run() {
            getSerialNumber();
        }
    };
    private void getSerialNumber() {

        String sendMsg = "*#RequestCode*#";
        // Stays -1 if the stream ends early or the reply lacks the Code prefix.
        mSerialNumber.error = -1;
        try {
            InetAddress serverAddr = InetAddress.getByName(mServer.toString());
            Log.d(TAG, "Connecting to " + serverAddr.toString());
            try {
                mSocket = new Socket(serverAddr, SERVERPORT);

                try {
                    OutputStream ops = mSocket.getOutputStream();
                    InputStream ips = mSocket.getInputStream();

                    DataInputStream dis = new DataInputStream(ips);
                    DataOutputStream dos = new DataOutputStream(ops);

                    dos.write(sendMsg.getBytes());

                    // '*' and '#' are never kept, and reading stops at the second '#'. For
                    // example, the reply "*#CodeAB12*#" leaves reply as "CodeAB12" and strSN as
                    // "AB12".
                    int count = 0;
                    StringBuilder reply = new StringBuilder();
                    while (true) {
                        byte ch;
                        // readByte blocks until a byte arrives. It throws EOFException if the
                        // server closes the connection before the second '#'.
                        ch = dis.readByte();
                        if (ch == '#') {
                            ++count;
                        }
                        if (ch != '*' && ch != '#') {
                            reply.append(String.valueOf((char) ch));
                        }

                        if (count == 2) {
                            Log.d(TAG, reply.toString());
                            // A reply without the Code prefix leaves strSN as it was from the
                            // previous request, with error at -1 and no notify.
                            if (reply.toString().startsWith("Code")) {
                                mSerialNumber.strSN = reply.toString().substring(4);
                                Log.d(TAG, "SN = " + mSerialNumber.strSN);
                                mSerialNumber.error = 0;
                            }
                            break;
                        }
                    }
                    dos.close();
                    dis.close();

                    // requestSN holds this monitor until its wait() releases it. That guarantees
                    // the notify below cannot fire before the caller is waiting. The read above runs
                    // without it, so a silent server cannot keep requestSN past its 2000 ms wait.
                    synchronized (mSerialNumber) {
                        mSerialNumber.notify();
                    }
                } catch (EOFException e) {
                    Log.d(TAG, "EOFException");
                } catch (IOException e) {
                    mSerialNumber.error = ERR.IO;
                    Log.d(TAG, "IOException");
                } finally
                {
                    // An IOException thrown by close here falls to the outer catch and is reported
                    // as CREATE_SOCKET.
                    if (mSocket != null)
                    {
                        mSocket.close();
                        mSocket = null;
                    }
                }
            } catch (IOException e) {
                mSerialNumber.error = ERR.CREATE_SOCKET;
            }
        } catch (UnknownHostException e) {
            mSerialNumber.error = ERR.UNKNOWN_HOST;
        }
    }

    /**
     * Synchronized on this, so only one request runs at a time. wait returns either on the
     * worker's notify or after 2000 ms, and an interrupt is ignored. After a timeout the worker
     * may still be running and can update the returned object later.
     */
    public synchronized SerialNumber requestSN(String server) {
        mServer.setLength(0);
        mServer.append(server);
        synchronized (mSerialNumber) {
            Thread thr = new Thread(requestSN_Run);
            thr.start();
            try {
                mSerialNumber.wait(2000);
            } catch (InterruptedException e) {
            }
        }
        //Close socket after error occur
        if(mSerialNumber.error != 0 && mSocket != null)
        {
            // When the request did not succeed, closing the socket from this thread makes a read
            // still blocked in the worker fail instead of waiting.
            try {
                mSocket.close();
            }
            catch(IOException e)
            {

            }
            mSocket = null;
        }
        return mSerialNumber;
    }
    /**
     * Joins the values in mSN_Prop order with ';', e.g. "B123;P456" or ";P456"; null when both
     * are empty.
     */
    public synchronized String readSN() {
        String strSerialNumber = null;
        try {
            //Read default property
            mstrReadBuf.setLength(0);
            for(String propName:mSN_Prop)
            {
                // Compares references, so the separator goes before every entry except the first
                // array element.
                if(propName != mSN_Prop[0])
                    mstrReadBuf.append(";");
                String strValue = SystemProperties.get(propName);
                Log.d(TAG,"Read SN#: "+strValue);
                mstrReadBuf.append(strValue);
            }
            // A length of 1 means only the separator was appended.
            if(mstrReadBuf.length() != 1)
            {
                Log.d(TAG,"Read Serial#: "+mstrReadBuf.toString());
                strSerialNumber = mstrReadBuf.toString();
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to read SN#: " + e.getMessage());
        }
        return strSerialNumber;
    }
    /**
     * An index outside the array returns null without reading anything. Otherwise the property
     * value is returned as it is.
     */
    public synchronized String readSN(int SN_Index) {
        String strSerialNumber = null;
        try {
            //Read default property
            if(SN_Index < mSN_Prop.length && SN_Index >= 0) {
                mstrReadBuf.setLength(0);
                String propName = mSN_Prop[SN_Index];
                String strValue = SystemProperties.get(propName);
                Log.d(TAG, "Read SN#: " + strValue);
                mstrReadBuf.append(strValue);
                Log.d(TAG, "Read Serial#: " + mstrReadBuf.toString());
                strSerialNumber = mstrReadBuf.toString();
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to read SN#: " + e.getMessage());
        }
        return strSerialNumber;
    }
    /**
     * The index is checked before the value. A valid call writes one property and then sets the
     * update flag.
     */
    public synchronized boolean writeSN(int SN_Index,String serialNumber) {
        boolean ret;
        try {
            if(SN_Index >= mSN_Prop.length || SN_Index < 0)
            {
                ret = false;
            }
            else if ((serialNumber == null) || (serialNumber.isEmpty())) {
                ret = false;
            } else {
                Log.d(TAG, "Write SN# " + SN_Index + ": " + serialNumber);
                SystemProperties.set(mSN_Prop[SN_Index], serialNumber);
                forceUpdate();
                ret = true;
            }
        }
        catch (Exception e) {
            Log.d(TAG, "Failed to write SN#");
            Log.v(TAG, e.getMessage());
            ret = false;
        }
        return ret;
    }
    //Set update flag
    public void forceUpdate() {
        // Called after every property write in both writeSN methods.
        SystemProperties.set(PROP_FORCE_UPDATE, "allow");
    }
}
