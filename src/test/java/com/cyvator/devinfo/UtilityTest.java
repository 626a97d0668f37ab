/*
 * Checks that Utility turns a hex string into bytes and back.
 */
package com.cyvator.devinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void convertsHexBothWays() {
        // Upper and lower case digits are both accepted, two digits to a byte.
        byte[] bytes = Utility.stringToHex("0a1BfF");
        assertArrayEquals(new byte[] {0x0a, 0x1b, (byte) 0xff}, bytes);
        // Gives the last two bytes as upper-case hex, "1BFF".
        assertEquals("1BFF", Utility.hexToString(bytes, 2, 1));
    }
}
