/*
 * Wraps native I2C access in one object per bus. The static block loads the native library when
 * the class is initialized. Each instance holds only a bus number, which every transfer method
 * passes to a static native function. All transfer methods share one error policy: an IOException
 * is rethrown with its message, or with EXCEPTION_IO when it has none, while any other exception
 * is logged and turned into null or false. getDeviceList and getI2CBusNO are static helpers for
 * finding bus numbers, and close does nothing.
 */
package com.cyvator.i2c;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public final class I2C implements Closeable {
    public static  String TAG = "I2CLib";
    public static String EXCEPTION_IO = "IO_Exception";
    public static String EXCEPTION_UNKNOWN = "UNKNOWN Exception";
    /**
     * One builder shared by every getDeviceList call across all instances; it is cleared before
     * each native fill.
     */
    private static StringBuilder stringBuilder = new StringBuilder();
    private final int i2cBusNO;
    
    static {
        // Load JNI library.
        try {
            System.loadLibrary("i2c");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("File \"libi2c.so\" not found");
            // Rethrowing makes class initialization fail, so the class cannot be used when the
            // native library is missing.
            throw new UnsatisfiedLinkError("i2c");
        }
    }
    
    public I2C(int busNo){
        i2cBusNO = busNo;
    }
    public static int getI2CBusNO(String devName) {
        if (devName == null) {
            return -1;
        }
        try {
            // Only the last character is parsed: "i2c-3" gives 3, "i2c-12" gives 2 and "i2c-x"
            // gives -1; an empty name throws StringIndexOutOfBoundsException, which is not caught
            // here.
            int busNO = Integer.valueOf(devName.substring(devName.length()-1));
            return busNO;
        } catch (NumberFormatException e) {
            Log.d(TAG, e.getMessage());
        }
        return -1;
    }
    
    public static String[] getDeviceList() throws IOException {
        try {
            stringBuilder.setLength(0);
            // A nonzero native result and an empty list both give null; otherwise the names are
            // split on ';'.
            int ret = geti2cBusNameList(stringBuilder);
            if (ret != 0) {
                return null;
            } else {
                if (stringBuilder.length() > 0) {
                    return stringBuilder.toString().split(";");
                }
            }
        } catch(IOException e) {
            throw new IOException((e.getMessage() !=null) ? e.getMessage() : EXCEPTION_IO);
        } catch (Exception e) {
            String msg = (e.getMessage() !=null) ? e.getMessage() : EXCEPTION_UNKNOWN;
            Log.d(TAG, msg);
        }
        return null;
    }
    
    public byte[] get(byte chipaddr, byte dataaddr, int len) throws IOException {
        try {
            // A null from the native read returns null, the same result as a logged non-I/O
            // failure.
            byte[] res = i2cget(i2cBusNO,chipaddr, dataaddr, len);
            if (res != null) {
                return res;
            }
        } catch(IOException e) {
            throw new IOException((e.getMessage() !=null) ? e.getMessage() : EXCEPTION_IO);
        } catch (Exception e) {
            String msg = (e.getMessage() !=null) ? e.getMessage() : EXCEPTION_UNKNOWN;
            Log.d(TAG, msg);
        }
        return null;
    }

    public byte[] readBlock(byte chipaddr, byte dataaddr, byte buffersize) throws IOException {
        try {
            byte[] res = readI2CBlock(i2cBusNO,chipaddr, dataaddr, buffersize);
            if (res != null) {
                return res;
            }
        } catch(IOException e) {
            throw new IOException((e.getMessage() !=null) ? e.getMessage() : EXCEPTION_IO);
        } catch (Exception e) {
            String msg = (e.getMessage() !=null) ? e.getMessage() : EXCEPTION_UNKNOWN;
            Log.d(TAG, msg);
        }
        return null;
    }
    
    public boolean writeBlock(byte chipaddr, byte dataaddr, byte[] buf, byte buffersize) throws IOException {
        boolean res = false;
        if (buf == null) {
            return res;
        }
        try {
            // Only a native result of 0 counts as success; a null buf has already returned false
            // without any native call.
            int ret = writeI2CBlock(i2cBusNO, chipaddr, dataaddr, buf, buffersize);
            if (ret == 0) {
                res = true;
            }
        } catch(IOException e) {
            throw new IOException((e.getMessage() !=null) ? e.getMessage() : EXCEPTION_IO);
        } catch (Exception e) {
            String msg = (e.getMessage() !=null) ? e.getMessage() : EXCEPTION_UNKNOWN;
            Log.d(TAG, msg);
        }
        return res;
    }
    
    public boolean set(byte chipaddr, byte dataaddr, byte[] buf, boolean forceRW) throws IOException {
        boolean res = true;
        // At most 2 data bytes are accepted; a null or longer buffer returns false without any
        // native call.
        if( buf == null || buf.length > 2) {
            res = false;
            return res;
        }
        try {
            int ret = i2cset(i2cBusNO, chipaddr, dataaddr, buf, forceRW?1:0);
            if (ret == 0) {
                res = true;
            } else {
                res = false;
            }
        } catch(IOException e) {
            throw new IOException((e.getMessage() !=null) ? e.getMessage() : EXCEPTION_IO);
        } catch (Exception e) {
            String msg = (e.getMessage() !=null) ? e.getMessage() : EXCEPTION_UNKNOWN;
            Log.d(TAG, msg);
            res = false;
        }
        return res;
    }
    
    @Override
    public void close() throws IOException {
    }
    /**
     * The native functions are static and take the bus number explicitly; the instance methods
     * above supply i2cBusNO.
     */
    private static native int i2cset(int busNo,byte chipaddr,byte dataaddr,byte[] buf,int forceRW)throws IOException;
    private static native byte[] i2cget(int busNo,byte chipaddr,byte dataaddr, int len)throws IOException;
    private static native int geti2cBusNameList(StringBuilder names)throws IOException;
    private static native byte[] readI2CBlock(int busNo,byte chipaddr,byte dataaddr,byte buffersize)throws IOException;
    private static native int writeI2CBlock(int busNo,byte chipaddr,byte dataaddr,byte[] buf,byte buffersize)throws IOException;
}
