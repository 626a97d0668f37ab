/*
 * Checks a storage volume by writing a test file block by block through BlockTest. The constructor
 * records the test type and whether the device is below API 24, which decides how presence is
 * checked. onStart picks the path and byte count for the type, takes the document tree from the
 * app's persisted URI permissions, and checks that the drive is present. It creates the BlockTest
 * only once presence is confirmed. onRunTest creates a test file in that tree and passes it to
 * blockTest once per block index, and onStop asks the block tester to stop.
 */
package com.evmenia.burnin;

import android.content.Context;
import android.content.UriPermission;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MemoryTest extends TestItem {

    /**
     * Block size in bytes, 131072. The test sizes below are 1 MiB and 2 MiB, giving 8 and 16
     * blocks.
     */
    public static final int BLOCKSIZE = 128 * 1024;
    public static final long TESTSIZE_SDCARD = 1024 * 1024;
    public static final long TESTSIZE_USBDISK = 2048 * 1024;

    public static final int TEST_SD = 0;
    public static final int TEST_USBDISK1 = 1;
    public static final int TEST_USBDISK2 = 2;

    public static final int TEST_INTENAL_STOREAGE = 4;

    private static final String MM_USB1_ROOTPATH = "/mnt/media_rw/usbdisk1";
    private static final String MM_USB2_ROOTPATH = "/mnt/media_rw/usbdisk2";
    private static final String MM_EXT_SD_ROOTPATH = "/mnt/media_rw/sdcard2";

    /**
     * One of TEST_SD, TEST_USBDISK1, TEST_USBDISK2 or TEST_INTENAL_STOREAGE. Any other value
     * leaves path and size unchanged.
     */
    protected int mTestType;

    private int mBlocks;

    private long mTestSize;

    protected BlockTest mBlockTester = null;

    private String mTestPath;

    /**
     * True below API 24. Presence is then checked with a temp file in mTestPath instead of in the
     * picked document tree.
     */
    private boolean mOS6_0_0;

    private static final String TAG = "BurnInTest-MemoryTest";

    private StorageManager mStorageManager = null;
    private DocumentFile mPickedDir = null;

    public MemoryTest(String title, int testTimeout, int type) {
        super(title, testTimeout);
        mTestType = type;

        mOS6_0_0 = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N);
        logd("MemoryTest() mOS6_1_1 : " + mOS6_0_0);

    }

    protected boolean onStart() {
        logd("onStart()");
        writeLogMessage("API Level= " + android.os.Build.VERSION.SDK_INT);

        List<UriPermission> perms = mActivity.getContentResolver()
                .getPersistedUriPermissions();

        // With several persisted grants, the last one in the list becomes the tree used for all
        // file work.
        for (UriPermission perm : perms) {
            mPickedDir = DocumentFile.fromTreeUri(mActivity, perm.getUri());
        }

        switch (mTestType) {
        case TEST_SD:
            mTestSize = TESTSIZE_SDCARD;

            mStorageManager = (StorageManager) mActivity.getSystemService(Context.STORAGE_SERVICE);
            // getStorageVolumes exists from API 24. Below it the card's mount point is tested.
            if (mOS6_0_0) {
                mTestPath = MM_EXT_SD_ROOTPATH;
                break;
            }
            List<StorageVolume> storageVolumeList = mStorageManager.getStorageVolumes();

            // Uses the last volume with a non-null UUID, as /storage/<uuid>. With none, mTestPath
            // keeps its earlier value.
            for(StorageVolume volume : storageVolumeList) {
                if(volume.getUuid() != null) {
                    File f = new File("/storage/"+volume.getUuid());
                        mTestPath = f.getPath();
                    }
                }
                break;
        case TEST_USBDISK1:
        case TEST_USBDISK2:
            mTestSize = TESTSIZE_USBDISK;
            if (mTestType == TEST_USBDISK1) {
                mTestPath = MM_USB1_ROOTPATH;
            } else if (mTestType == TEST_USBDISK2) {
                mTestPath = MM_USB2_ROOTPATH;
            }
            break;
        case TEST_INTENAL_STOREAGE:
            mTestSize = TESTSIZE_SDCARD;
            // Falls through to the default break, which changes nothing.
            mTestPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        default:
            break;
        }
        writeLogMessage("Testing Memory in " + mTestPath);

        boolean isDrivePresent = isDrivePresent(mTestPath);
        if (!isDrivePresent) {
            writeLogMessage(", Drive not present.");
        } else {
            writeLogMessage(", Drive is present.");

            // Whole blocks only: 1048576 / 131072 = 8 for SD and internal storage, and 2097152 /
            // 131072 = 16 for USB disks.
            mBlocks = (int) (mTestSize / BLOCKSIZE);
            mBlockTester = new BlockTest(mActivity, mTestPath, BLOCKSIZE);
        }
        return isDrivePresent;
    }

    protected TestResult onRunTest() {
        int i;
        long totalSize = 0;
        logd("onRunTest()");

        if (mBlockTester == null) {
            writeLogMessage("BlockTester is null");
            mTestResult = TestItem.TestResult.TEST_FAIL;
        } else {
            try {
                int blocks = mBlocks;
                logd("Num of blocks: " + blocks);
                // Starts as PASS. The first block that blockTest rejects, or any exception, turns
                // it to FAIL and ends the loop.
                mTestResult = TestItem.TestResult.TEST_PASS;

                DocumentFile testFile = createTestFile();

                for (i = 1; i <= blocks; i++) {
                    // Counts bytes attempted, including a failing block; 8 blocks give 1048576.
                    totalSize += BLOCKSIZE;
                    if (!mBlockTester.blockTest(testFile, i - 1)) {
                        mTestResult = TestItem.TestResult.TEST_FAIL;
                        break;
                    }

                }
                logd("totalSize : " + totalSize);
                // The test file is removed only from API 24 up.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    logd("file delete : " + testFile.delete());
                }
            } catch (Exception e) {
                loge("Test failure", e);
                writeLogMessage("Test failure exception : " + e.toString());
                mTestResult = TestResult.TEST_FAIL;
            }
        }
        logd("Leaving onRunTest");
        return mTestResult;
    }

    protected void onStop() {
        super.onStop();
        logd("onStop()");
        if (mBlockTester != null) {
            mBlockTester.stopTest();
        }
    }

    /**
     * Below API 24 it creates and deletes a temp file in path, and creating it is enough to count
     * as present. From API 24 path is not used: presence means a file could be created in the
     * picked tree and deleted again, and no picked tree means absent.
     */
    private boolean isDrivePresent(String path) {
        boolean isPresent = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File rootPath = new File(path);
                try {
                    File tmp = File.createTempFile("~~test", null, rootPath);
                    if (tmp != null && tmp.exists()) {
                        tmp.delete();
                    }
                    isPresent = true;
                }catch(IOException e) {
                    loge("IOException : "+ e.toString());
                    writeLogMessage("Create Temp File IOException : " + e.getMessage());
                }
        } else {
            if(mPickedDir != null) {
                DocumentFile tmp = mPickedDir.createFile("", "~~test");
                if (tmp != null && tmp.exists()) {
                    isPresent =  tmp.delete();
                }
            } else {
                isPresent = false;
            }
        }
        return isPresent;
    }

    /**
     * Returns null when no tree was picked.
     */
    private DocumentFile createTestFile() {
        logd("createTestFile()");
        DocumentFile testFile = null;

        if(mPickedDir != null) {
            testFile = mPickedDir.createFile("","~testmem~.tmp");
        }
        return testFile;
    }
}
