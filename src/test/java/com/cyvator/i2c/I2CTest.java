/*
 * Checks that the I2C class fails cleanly when the bus device file is absent.
 */
package com.cyvator.i2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class I2CTest {

    /** No /dev/i2c-N exists on these machines: no list, and every chip access on bus 5 fails. */
    @Test
    public void aMissingBusGivesNoListAndAnIOException() throws Exception {
        assertNull(I2C.getDeviceList());
        I2C bus = new I2C(5);
        // A read, a write, a block read and a block write must all fail the same way.
        for (ThrowingRunnable call : new ThrowingRunnable[] {
                () -> bus.get((byte) 0x38, (byte) 0x3f, 1),
                () -> bus.set((byte) 0x38, (byte) 0, new byte[] {1}, false),
                () -> bus.readBlock((byte) 0x38, (byte) 0, (byte) 4),
                () -> bus.writeBlock((byte) 0x38, (byte) 0, new byte[] {1, 2}, (byte) 2)}) {
            // The message is just the device path the bus number makes, /dev/i2c-5.
            assertEquals("/dev/i2c-5", assertThrows(IOException.class, call).getMessage());
        }
    }
}
