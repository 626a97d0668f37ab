/*
 * Checks a removable storage volume by writing a test file and reading it back on a background
 * task. onCreate reads the test name and media code from the launching intent. doTest maps that
 * code to a mount path, a total size and a block count, then starts TestTask. TestTask first
 * confirms that the path accepts a temporary file, then runs one BlockTest per block, updating the
 * progress bar and counting the bytes that pass. onPostExecute passes the test only if that count
 * equals the full size, and saveTestResult hands pass or fail back to the caller and finishes the
 * activity.
 */
package com.evmenia.test;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evmenia.tp08a53.Constants;
import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.R;
import com.cyvator.util.FileLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MemoryTest extends Activity {

    private static final String TAG = MemoryTest.class.getSimpleName();
    
    private ProgressBar progressBar;
    
    private FileLog mLog;

    /**
     * With the 4 MB test sizes this gives 4194304 / 131072 = 32 blocks per test.
     */
    public static final int BLOCKSIZE = 128 * 1024; // 128 KB

    // 4 MB in total
    public static final long TESTSIZE_USBDISK	= 4 * 1024 * 1024L;
    public static final long TESTSIZE_SDCARD	= 4 * 1024 * 1024L;

    private static final String M_USB1_ROOTPATH = "/mnt/media_rw/usbdisk1";

    private static final String M_USB2_ROOTPATH = "/mnt/media_rw/usbdisk2";

    private static final String M_EXT_SD_ROOTPATH = "/mnt/media_rw/sdcard2";


    /**
     * Intent extra keys: TESTNAME holds an optional title, and TESTMEDIA holds one of the TEST_
     * codes below.
     */
    public static final String TESTNAME = "name";
    public static final String TESTMEDIA = "media";

    public static final int TEST_SDCARD = 0;
    public static final int TEST_USBDISK1 = 1;
    public static final int TEST_USBDISK2 = 2;
    public static final int	TEST_USBDISK_EXT = 3;

    /**
     * Stays false unless every block passes; doTest and TestTask set it false, and only
     * onPostExecute sets it true.
     */
    private boolean mTestResult;
    private String  mTestName;
    private long    mTestSize;
    private String  mTestPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout.
        setContentView(R.layout.memory);
        
        // The log object writes on its own thread, and onDestroy closes it.
        mLog = FileLogUtility.getInstance().getLogObject(2);
        mLog.startAsyncLogThread(); 

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setMax(100);

        Bundle extras = getIntent().getExtras();
        mTestName = extras.getString(TESTNAME);

        if (mTestName != null && mTestName.length() > 0)
        {
            setTitle(mTestName);
        }
        else
        {
            mTestName = TAG;
        }
        

        // If the extra is missing, Bundle.getInt returns 0, so the SD card test runs.
        Integer testMedia = extras.getInt(TESTMEDIA);
        doTest(testMedia);
    }

    // Save Test Record
    protected void saveTestResult(boolean isTestPass) {

        String action = null;

        if (isTestPass) {
            action = Constants.TEST_STR_RESULT_PASS;
        } else {
            action = Constants.TEST_STR_RESULT_FAIL;
        }

        // set result
        if (action != null) {
            Intent intent = new Intent().setAction(action);
            // Pass or fail is carried in the intent action, not in the result code.
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Test the storage media with below steps:
     * 
     * <br>
     * 1. test the media present 
     * <br>
     * 2. write a test file 
     * <br>
     * 3. read the test file and verify the integrity
     * 
     * @param testMedia
     *             media to test (sd card or usb disk port)
     */
    private void doTest(Integer testMedia) {
        int testBlocks = 0;

        try {
            // Any code not listed leaves testBlocks at 0, so no task starts and saveTestResult is
            // never reached.
            switch (testMedia) {
            case TEST_USBDISK1:
            case TEST_USBDISK2:
            case TEST_USBDISK_EXT:
                mTestResult = false;
                mTestSize = TESTSIZE_USBDISK;
                if (testMedia == TEST_USBDISK1) {
                    mTestPath = M_USB1_ROOTPATH;
                } else if (testMedia == TEST_USBDISK2) {
                    mTestPath = M_USB2_ROOTPATH;
                } 

                // For the 4 MB size this is 32 blocks of 128 KB.
                testBlocks = (int) (mTestSize / BLOCKSIZE);
                break;

            case TEST_SDCARD:
                mTestResult = false;
                mTestSize = TESTSIZE_SDCARD;
                mTestPath = M_EXT_SD_ROOTPATH;

                testBlocks = (int) (mTestSize / BLOCKSIZE);
                break;

            default:
                break;
            }

            logd("doTest() mTestPath : " + mTestPath);

            if (testBlocks > 0)
            {
                new TestTask().execute(testBlocks);
            }
        } catch (Exception e) {
            loge("error: " + e.getMessage(), e);
            mLog.writeLine("error: " + e.getMessage());
        }

    }

    /**
     * Each call writes one block-sized file at the test path and reads it back. FileOutputStream
     * without append truncates, so the same file is rewritten for every block and never holds more
     * than one block.
     */
    private class BlockTest {
        private static final String TAG = "BlockTest";

        private static final String OUTPUTFILE = "~testmem~.tmp";
        private String mPath;
        private int mBlockSize;
        protected byte[] mBuffer;
        private String mFilePath;

        public BlockTest(String path, int blockSize) {
            mPath = path;
            mBlockSize = blockSize;

            if (!mPath.endsWith("/")) {
                mPath = mPath + "/";
            }

            mFilePath = mPath + OUTPUTFILE;
            // One buffer of blockSize bytes is shared by writeBlock and readBlock for every block.
            if (mBuffer == null) {
                mBuffer = new byte[mBlockSize];
            }

            logd("Test File Path: " + mFilePath);
            mLog.writeLine("Test File Path: " + mFilePath);
        }

        /**
         * Returns true only when the write succeeds and the read-back matches the pattern; any
         * exception is logged and counts as a failure.
         */
        public boolean blockTest(int blockNo) {
            boolean rc = false;
            boolean ok = (blockNo == 0);

            try {

                ok = writeBlock(ok);

                if (ok) // read test with written test data
                {
                    rc = readBlock(blockNo);
                }

            } catch (Exception e) {
                loge("blockTest failure", e);
                mLog.writeLine("blockTest failure");
            }

            return rc;
        }

        private boolean writeBlock(boolean firstBlock) throws IOException {
            boolean rc = true;
            BufferedOutputStream bufferedOutStrm = null;

            try {
                bufferedOutStrm = new BufferedOutputStream(new FileOutputStream(mFilePath));

                // write a block of the repeating byte pattern 0, 1, 2, ...
                for (int i = 0; i < mBlockSize; i++) {
                    // The cast keeps the low eight bits, so the pattern repeats every 256 bytes:
                    // index 300 holds 44.
                    mBuffer[i] = (byte) i;
                }

                bufferedOutStrm.write(mBuffer);
            } catch (Exception e) {
                loge("writeBlock failure", e);
                mLog.writeLine("blockTest failure");
                rc = false;
            } finally {
                if (bufferedOutStrm != null) {
                    bufferedOutStrm.close();
                }
            }
            return rc;
        }

        private boolean readBlock(int block) throws IOException {
            boolean isMatched = true;
            BufferedInputStream bufferedInStrm = null;

            try {
                bufferedInStrm = new BufferedInputStream(new FileInputStream(mFilePath));
                // A file shorter than a block fails, as the buffer still holds the written pattern.
                isMatched = (bufferedInStrm.read(mBuffer) == mBlockSize);
                for (int i = 0; isMatched && i < mBlockSize; i++) {
                    // check the read data with defined test pattern
                    if (mBuffer[i] != (byte) i) {
                        isMatched = false; // mismatched with written test data
                        break;
                    }
                }
            } catch (Exception e) {
                loge("readBlock failure", e);
                mLog.writeLine("readBlock failure");
                isMatched = false;
            } finally {
                if (bufferedInStrm != null) {
                    bufferedInStrm.close();
                }
            }
            return isMatched;
        }

    }

    class TestTask extends AsyncTask<Integer, Integer, Long> {
        private static final String TAG = "MemoryTestTask";

        @Override
        protected Long doInBackground(Integer... args) {
            Long result = 0L;
            try {
                // If the path cannot take a temporary file, no blocks run and 0 is returned, which
                // onPostExecute treats as a fail.
                boolean testPresent = isDrivePresent(mTestPath);
                if (testPresent) {
                    int n;
                    int blocks = args[0];
                    BlockTest bt;

                    bt = new BlockTest(mTestPath, BLOCKSIZE);
                    publishProgress(0);
                    logd("Num of blocks: " + blocks);
                    mLog.writeLine("Num of blocks: " + blocks);

                    // n starts at 1 so that the progress after block n is n / blocks: with 32
                    // blocks, block 16 reports 50.
                    for (n = 1; n <= blocks; n++) {
                        // The first failing block stops the loop, so result holds only the bytes
                        // of the blocks that passed before it.
                        if (!bt.blockTest(n - 1)) {
                            mTestResult = false;
                            break;
                        }

                        // count only blocks that passed
                        result += BLOCKSIZE;

                        publishProgress((int) (((float) n / (float) blocks) * 100.0f));
                    }
                }
            } catch (Exception e) {
                loge("Test failure: " + e.getMessage());
                mLog.writeLine("Test failure: " + e.getMessage());
                result = 0L;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... vals) {
            super.onProgressUpdate(vals);
            // This runs on the UI thread, which is why the progress bar is updated here and not in
            // doInBackground.
            MemoryTest.this.progressBar.setProgress(vals[0]);

        }

        @Override
        protected void onPostExecute(Long result) {
            logd("Tested size = " + result + " bytes");
            mLog.writeLine("Tested size = " + result + " bytes");

            // An exact match is required: 32 passing blocks of 131072 bytes give 4194304, which
            // equals the 4 MB size.
            if (result == mTestSize) {
                mTestResult = true;
            }

            saveTestResult(mTestResult);
            MemoryTest.this.progressBar.setProgress(100);
        }
    }

    /**
     * createTempFile throws an IOException when the directory is missing or cannot be written, and
     * that is read as no drive; a temp file that was made is deleted again.
     */
    private boolean isDrivePresent(String testpath) {
        boolean rc = false;

        try {
            File outputDir = new File(testpath);
            File outputFile;

            outputFile = File.createTempFile("~~test", null, outputDir);

            if (outputFile != null && outputFile.exists()) {
                outputFile.delete();
            }

            rc = true;
        } catch (IOException e) {
            loge(testpath + " not present");
            mLog.writeLine(testpath + " not present");
            rc = false;
        }

        return rc;
    }

    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {

			mLog.close();

		} catch (IOException e) {
			// ignore
		}
	}


    @Override
    public void onBackPressed() {
        // Back only shows a toast, so the activity ends only through saveTestResult.
        toastMsg(R.string.backKeyDisabled);
    }

    protected void toastMsg(int resIndex) {
        String msg = getResources().getString(resIndex);
        toastMsg(msg);
    }

    /**
     * The toast is posted to the UI thread, so this method can also be called from the background
     * task.
     */
    protected void toastMsg(final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void logd(String msg) {
        Logs.d(TAG, msg);
    }

    public void loge(String msg) {
        Logs.e(TAG, msg);
    }

    public void loge(String msg, Exception e) {
        Logs.e(TAG, msg, e);
    }

}
