/*
 * Tests the USB disk and SD card screens on a folder under /mnt/media_rw made on the host. plug
 * creates that folder, and removeDisk deletes it after each test together with the ~testmem~.tmp
 * file the screen writes. MemoryTest works on a background task, so runToAnswer polls in real
 * time, settling the looper each time, until the screen has answered.
 */
package com.evmenia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evmenia.tp08a53.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MemoryScreensTest {
    private final AppRunner app = new AppRunner();
    private File disk;

    @Before
    public void setUp() {
        Screens.reset();
    }

    @After
    public void removeDisk() {
        if (disk != null) {
            new File(disk, "~testmem~.tmp").delete();
            disk.delete();
            disk.getParentFile().delete(); // only when empty
        }
    }

    /** A folder at the disk's mount path stands in for the disk. */
    private void plug(String name) {
        disk = new File("/mnt/media_rw", name);
        // Creating folders under /mnt/media_rw needs write access there on the host; without it
        // this assertion fails.
        assertTrue(disk.isDirectory() || disk.mkdirs());
    }

    /** Lets MemoryTest's background task write and read back its blocks, then hand its answer back. */
    private String runToAnswer(Activity screen) throws InterruptedException {
        // At most 500 polls 20 ms apart, about 10 seconds in all.
        for (int i = 0; i < 500 && Screens.answer(screen) == null; i++) {
            Thread.sleep(20);
            app.settle();
        }
        return Screens.answer(screen);
    }

    @Test
    public void usbDiskFromTheListPasses() throws InterruptedException {
        plug("usbdisk2");
        Screens.fromList(app, "USB Disk Test");
        Activity screen = Screens.created(USBDisk2Test.class);
        assertEquals("testPass", runToAnswer(screen));
        assertEquals(TestResult.TEST_RESULT_PASS.ordinal(), Screens.stored("USB Disk Test"));
        // After the pass, the test file holds 128 * 1024 = 131072 bytes.
        assertEquals(128 * 1024, new File(disk, "~testmem~.tmp").length());
    }

    @Test
    public void usbDisk1Passes() throws InterruptedException {
        plug("usbdisk1");
        app.start(USBDisk1Test.class, null, 0);
        assertEquals("testPass", runToAnswer(Screens.created(USBDisk1Test.class)));
    }

    /** The test file leads to /dev/null: what is written reads back as nothing. */
    @Test
    public void aDiskThatReadsBackNothingFails() throws Exception {
        plug("usbdisk1");
        // Writes through the link go to /dev/null, which reads back empty.
        Files.createSymbolicLink(new File(disk, "~testmem~.tmp").toPath(), Paths.get("/dev/null"));
        app.start(USBDisk1Test.class, null, 0);
        assertEquals("testFail", runToAnswer(Screens.created(USBDisk1Test.class)));
    }

    @Test
    public void sdCardPasses() throws InterruptedException {
        plug("sdcard2");
        app.start(SDCardTest.class, null, 0);
        assertEquals("testPass", runToAnswer(Screens.created(SDCardTest.class)));
    }

    @Test
    public void withoutAWritableFolderTheDiskFails() throws InterruptedException {
        // Needs that no earlier run left this folder behind, since a folder is removed only when
        // plug made it.
        assertTrue(!new File("/mnt/media_rw/usbdisk2").exists());
        Screens.fromList(app, "USB Disk Test");
        Activity screen = Screens.created(USBDisk2Test.class);
        assertEquals("testFail", runToAnswer(screen));
        assertEquals(TestResult.TEST_RESULT_FAIL.ordinal(), Screens.stored("USB Disk Test"));
    }
}
