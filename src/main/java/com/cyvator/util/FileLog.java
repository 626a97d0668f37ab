/*
 * Writes text to a file in a Log folder under a disk path, either queued for a background thread
 * or synchronously. write and writeLine only add strings to mStringArray under mLock.
 * AsyncLogThread calls flushLogMsg every 300 ms; that method drains the queue through the private
 * write and then closes the file. The sync methods poll until the queue is empty and then open,
 * write and close the file in one call. close flushes once, stops the thread and discards anything
 * queued after that flush.
 */
package com.cyvator.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class FileLog implements Closeable{
    private static final String TAG = "LogFile";
    private static final String TARGET_FOLDER = "Log";
    private static final int DEFAULT_QUEUE_SIZE = 50;

    private final String mDiskPath;
    private final String mFileName;
    /**
     * False when the Log folder could not be created. In that case mStringArray stays null, the
     * write methods return false, and getLogFilePath returns null.
     */
    private final boolean mDiscReady;

    /**
     * Guards only mStringArray. The file writer is guarded by this, through the synchronized
     * private write and flushLogMsg.
     */
    private final Object mLock = new Object();

    /**
     * Shared by queued and sync writes. They stay open between private write calls made with
     * directout false, as in a flushLogMsg batch.
     */
    private BufferedWriter mOut = null;
    private FileWriter mfstream = null;

    private boolean mRunFlag;
    private ArrayList<String> mStringArray;
    private AsyncLogThread mWriteThread;

    /**
     * The disk path comes from external storage. The name is checked after that, and the folder is
     * created during construction.
     */
    public FileLog(String fileName) {
        mFileName = fileName;
        mDiskPath = Environment.getExternalStorageDirectory().getPath();
        if(mFileName == null || mFileName.isEmpty())
            throw new IllegalArgumentException("Invalid file name");
        mDiscReady = createLogFolder();
        if (mDiscReady) {
            mStringArray = new ArrayList<>(DEFAULT_QUEUE_SIZE);
        }
    }

    /**
     * A null or empty diskPath falls back to external storage.
     */
    public FileLog(String fileName, String diskPath) {
        mFileName = fileName;
        if(diskPath == null || diskPath.isEmpty())
            mDiskPath = Environment.getExternalStorageDirectory().getPath();
        else
            mDiskPath = diskPath;
        if(mFileName == null || mFileName.isEmpty())
            throw new IllegalArgumentException("Invalid file name");
        mDiscReady = createLogFolder();
        if (mDiscReady) {
            mStringArray = new ArrayList<>(DEFAULT_QUEUE_SIZE);
        }
    }

    public static String getTimeStamp() {
        // "HH" is the 24-hour clock, so 15:04:05 formats as 150405.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Date date = new Date();
        String timeStamp = dateFormat.format(date);
        return timeStamp;
    }

    /**
     * Uses the default locale's date and time style, unlike the fixed pattern in getTimeStamp.
     */
    public static String getDefaultDateFormat() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Date date = new Date();
        String timeStamp = dateFormat.format(date);
        return timeStamp;
    }

    /**
     * Joins the parts with '/'. For example, mDiskPath "/data/x" and name "a.txt" give
     * "/data/x/Log/a.txt".
     */
    public String getLogFilePath() {
        String fPath = mDiskPath + "/" + TARGET_FOLDER + "/" + mFileName;
        if (!mDiscReady) {
            Log.d(TAG, "Failed to create " + fPath);
            fPath = null;
        }
        return fPath;
    }

    /**
     * Returns true when the folder already exists or mkdirs succeeds. An existing plain file with
     * the same name also counts as existing.
     */
    public boolean createLogFolder() {
        boolean ret = false;
        try {
            File sdDir = new File(mDiskPath);
            File fileDir = new File(sdDir, TARGET_FOLDER);
            if (!fileDir.exists() && !fileDir.mkdirs()) {
                Log.e(TAG, "cannot create a folder: " + fileDir.getPath());
            } else {
                ret = true;
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    private void clearLogQueue() {
        synchronized (mLock)
        {
            if(mStringArray != null)
                mStringArray.clear();
        }
    }

    /**
     * Removes and returns the oldest entry, or null when the queue is empty.
     */
    private String getLogMsg() {
        String str = null;
        synchronized (mLock)
        {
            //Synchronized both read and write
            if(!mStringArray.isEmpty())
                str = mStringArray.remove(0);
        }
        return str;
    }

    /**
     * Drops queued strings first so a later flush cannot write them into the emptied file. The
     * write call then opens the file without append, writes nothing and closes it.
     */
    public boolean clearLogFile() {
        boolean ok = false;
        if(mDiscReady )
        {
            clearLogQueue();
           //Clear all log file
            ok = write(null, false, true, true);
        }
        return ok;
    }

    /**
     * Writes s followed by "\n" into the truncated file.
     */
    public boolean syncWriteFirstLine(String s) {
        // Overwrite the file with this line
        if (!mDiscReady) {
            return false;
        }
        return write(s, true, true, true);
    }

    /**
     * Returns only after something else empties the queue, such as the async thread or
     * flushLogMsg. Then s is appended without a newline.
     */
    public boolean syncWrite(String s) {
        boolean ret = false;
        if (mDiscReady) {
            //Wait until the async queue has been flushed
            while (true)
            {
                synchronized (mLock)
                {
                    if (mStringArray.isEmpty())
                        break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {

                }
            }
            ret = write(s, false, false, true);
        }
        return ret;
    }

    /**
     * Same as syncWrite, except that a newline follows s.
     */
    public boolean syncWriteLine(String s) {
        boolean ret = false;
        if (mDiscReady) {
            //Wait until the async queue has been flushed
            while (true)
            {
                synchronized (mLock)
                {
                    if (mStringArray.isEmpty())
                        break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {

                }
            }
            ret = write(s, true, false, true);
        }
        return ret;
    }
    /**
     * Truncates the file synchronously but only queues the line, so the line appears after the
     * next flush.
     */
    public boolean writeFirstLine(String s) {
        return (mDiscReady && clearLogFile()) ? writeLine(s) : false;
    }


    /**
     * append adds "\n", newfile truncates and directout closes the writer afterwards. newfile only
     * takes effect when no writer is currently open, because an open writer keeps its mode.
     * Synchronized like flushLogMsg, so a sync write waits for a batch being flushed and the two
     * never share or close each other's writer.
     */
    private synchronized boolean write(String s, boolean append, boolean newfile, boolean directout) {

        boolean ok;
        try {

            if (mfstream == null) {
                mfstream = new FileWriter(getLogFilePath(), (!newfile));
            }

            if (mOut == null) {
                mOut = new BufferedWriter(mfstream);
            }

            if (s != null) {
                mOut.write(s);
            }
            if (append) {
                mOut.write("\n");
            }
            // Flushes after each string so the text reaches the FileWriter even when the writer
            // stays open for a batch.
            mOut.flush();
            ok = true;
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
            ok = false;
        }
        if (directout) {
            try {
                if (mOut != null) {
                    mOut.close();
                    mOut = null;
                }
                if (mfstream != null) {
                    mfstream.close();
                    mfstream = null;
                }
            } catch (IOException e) {
            }
        }
        return ok;
    }

    /**
     * Returns true once the string is queued, not once it is written. No newline is added.
     */
    public boolean write(String s) {
        boolean ok;
        if (mDiscReady) {
            if(s != null) {
                //Handle this asynchronously
                synchronized (mLock) {
                    mStringArray.add(s);
                    ok = true;
                }
            }
            else
                ok = false;
        }
        else
            ok = false;
        return ok;
    }

    public boolean writeLine(String s) {
        // String concatenation turns a null argument into the text "null\n".
        return write(s + "\n");
    }

    /**
     * Reads the file directly, so queued strings are not included. Returns null if the file cannot
     * be opened or is empty.
     */
    public String readFirstLine() {
        FileReader fileReader = null;
        BufferedReader in = null;
        String result = null;

        try {
            fileReader = new FileReader(getLogFilePath());
            in = new BufferedReader(fileReader);
            result = in.readLine();
        } catch (Exception e) {
        }

        try {
            if (in != null)
                in.close();
            if (fileReader != null)
                fileReader.close();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Stops when mRunFlag is cleared or sleep is interrupted, which is what stopAsyncLogThread
     * does.
     */
    private class AsyncLogThread extends Thread {
        private static final String TAG = "AsyncLogThread";

        @Override
        public void run() {
            Log.d(TAG,"Entering LogThread ("+getId() +")");
            super.run();
            while (mRunFlag) {
                try {
                    flushLogMsg();
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Log.d(TAG, "InterruptedException");
                    mRunFlag = false;
                    break;
                } catch (Exception e) {
                    Log.d(TAG, "Got exception");
                    mRunFlag = false;
                    break;
                }
            }
            Log.d(TAG,"Leaving LogThread (" +getId() +")");
        }
    }

    public void startAsyncLogThread()
    {
        // Starts a new thread only when none exists or the previous one has ended.
        if( mWriteThread == null || !mWriteThread.isAlive()) {
            mRunFlag = true;
            mWriteThread = new AsyncLogThread();
            mWriteThread.start();
        }
    }

    public void stopAsyncLogThread()
    {
        // Queued strings are discarded. Call flushLogMsg first to keep them, as close does.
        mRunFlag = false;
        if( mWriteThread != null)
        {
            mWriteThread.interrupt();
            mWriteThread = null;
        }
        clearLogQueue();
    }

    /**
     * Holds this for the whole batch, so a sync write either waits or finishes first. Each entry
     * is written with the file kept open, and the file is closed once at the end. An empty queue
     * returns true. If the folder was never created, getLogMsg throws on the null queue and the
     * outer catch returns false.
     */
    public boolean flushLogMsg() {
        boolean ok = false;
        try {
            synchronized (this) {
                boolean written = true;
                while (true) {
                    String strMsg = getLogMsg();
                    if (strMsg == null)
                        break;
                    if (strMsg != null) {
                        // Combining with &= keeps draining after a failed entry while still
                        // reporting false.
                        written &= write(strMsg,false,false,false);
                    }
                }
                try {
                    if (mOut != null) {
                        mOut.close();
                        mOut = null;
                    }
                    if (mfstream != null) {
                        mfstream.close();
                        mfstream = null;
                    }
                } catch (IOException e) {
                }
                ok = written;
            }
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * Flushes before stopping the thread, because stopAsyncLogThread clears the queue.
     */
    @Override
    public void close() throws IOException {
        Log.d(TAG,"close log");

        flushLogMsg();

        stopAsyncLogThread();
    }
}
