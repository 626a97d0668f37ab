/*
 * Checks that FileLogUtility names its factory log (index 1) and manual log (index 2) as F- and M-
 * followed by both serials, and that it creates the factory file.
 */
package com.evmenia.test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvator.serialno.SerialNo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileLogUtilityTest {

    @Test
    public void namesTheFactoryAndManualLogsFromBothSerials() {
        // The singleton is dropped, so getInstance builds a new one and reads the serial written
        // next.
        ReflectionHelpers.setStaticField(FileLogUtility.class, "mInstance", null);
        new SerialNo().writeSN("B123;P456");
        FileLogUtility logs = FileLogUtility.getInstance();
        String factory = logs.getLogObject(1).getLogFilePath();
        assertTrue(factory, factory.endsWith("/Log/F-B123-P456.log"));
        assertTrue(new File(factory).exists());
        String manual = logs.getLogObject(2).getLogFilePath();
        assertTrue(manual, manual.endsWith("/Log/M-B123-P456.log"));
        // Only indexes 1 and 2 have log objects.
        assertNull(logs.getLogObject(3));
    }
}
