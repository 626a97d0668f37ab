/*
 * Tests FileLog: lines queued by writeLine are written to the log file by a background thread,
 * close writes whatever is still queued, and clearLogFile empties the file even in the middle of a
 * write.
 */
package com.cyvator.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {

    private static String read(File file) throws Exception {
        // A missing file counts as empty, so the polling loop works before the thread has made it.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), UTF_8) : "";
    }

    @Test
    public void writesItsQueuedLinesToItsFile() throws Exception {
        FileLog log = new FileLog("F-test.log");
        // Removes what an earlier run left in the same file.
        log.clearLogFile();
        log.startAsyncLogThread();
        assertTrue(log.writeLine("START Time: now"));
        log.writeLine("  Prepare to test RGB");
        File file = new File(log.getLogFilePath());
        String expected = "START Time: now\n  Prepare to test RGB\n";
        // Waits at most 50 × 100 ms = 5 s for the thread to write both lines.
        for (int i = 0; i < 50 && !read(file).equals(expected); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, read(file));
        log.writeLine("STOP"); // close() writes what is still queued
        log.close();
        assertEquals(expected + "STOP\n", read(file));
    }

    @Test
    public void clearLogFileEmptiesTheFileWhileALineIsBeingFlushed() throws Exception {
        FileLog log = new FileLog("F-clear.log");
        log.clearLogFile();
        File file = new File(log.getLogFilePath());
        // 8 << 20 = 8,388,608 characters, long enough that writing it takes a while.
        char[] line = new char[8 << 20];
        Arrays.fill(line, 'x');
        // Queued before the thread starts, so the thread begins with this line.
        log.writeLine(new String(line));
        log.startAsyncLogThread();
        // Any bytes on disk mean the thread is now writing the line.
        while (file.length() == 0) {
            Thread.yield();
        }
        assertTrue(log.clearLogFile()); // the thread is still writing the long line
        log.close();
        // Nothing of the long line may come back after the clear, even once close has finished.
        assertEquals(0, file.length());
    }
}
