/*
 * Static helpers that convert between hex text and bytes, and that read a system property and log
 * the value.
 */
package com.cyvator.devinfo;

import android.os.SystemProperties;
import android.util.Log;

public class Utility {
    private static  final  String TAG = "MacLib";

    /**
     * Parses each pair of characters as base 16, so "0aff" gives {0x0a, (byte)0xff}; an odd length
     * or a non-hex character throws.
     */
    public static byte[] stringToHex(String hexString) {
        byte[] hexDigits = hexString.getBytes();
        byte[] strHex = new byte[2];
        byte[] target = new byte[hexString.length() / 2];
        int i=0, j=0;
        while (i < hexString.length()) {
            strHex[0] = hexDigits[i];
            strHex[1] = hexDigits[i + 1];
            target[j] = (byte) Integer.parseInt(new String(strHex), 16);
            i += 2;
            j++;
        }
        return target;
    }

    /**
     * Gives uppercase two-digit hex for len bytes starting at offset, with no separators; for
     * example {0x0a, 0xff} gives "0AFF".
     */
    public static String hexToString(byte[] bytes,int len,int offset) {
        StringBuffer buffer = new StringBuffer(len*2);
        int i;
        for (i = offset; i < offset+len; i++) {
            if ((bytes[i] & 0xff) < 0x10) {
                buffer.append("0");
            }
            buffer.append(Integer.toString(bytes[i] & 0xff, 16).toUpperCase());
        }
        return buffer.toString();
    }

    public static String loadDeviceInfo(String name)  {
        String value = SystemProperties.get(name);
        Log.d(TAG, "Reading \"" + name + "\" value : " + value);
        return value;
    }
}
