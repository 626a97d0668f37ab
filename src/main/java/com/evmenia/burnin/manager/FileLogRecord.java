/*
 * Writes text to a file, named at construction, inside the Log folder of external storage. The
 * write and writeLine path keeps one FileWriter and BufferedWriter open across calls, flushing
 * after each write, until close(). writeFileLog instead opens the file, appends one line stamped
 * with HHmmss and closes it on every call, apart from the kept streams. Both paths write nothing
 * when the folder could not be created at construction.
 */
package com.evmenia.burnin.manager;

import android.os.Environment;
import android.util.Log;

import com.evmenia.tp08a53.Logs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogRecord {
	private static final String TAG = FileLogRecord.class.getSimpleName();

	private static final String TARGET_FOLDER = "Log";

	private BufferedWriter mOut = null;
	private FileWriter mfstream = null;

	/**
	 * Time of day only, so entries carry no date. For example, 14:30:05 gives 143005.
	 */
	private SimpleDateFormat mDate = new SimpleDateFormat("HHmmss");

	private final String mDiskPath;
	
	private final boolean mDiscReady;
	private final String mFileName;

	public static String getDefaultDateFormat() {
		// Uses the default locale's date-time style.
		String timeStamp = DateFormat.getDateTimeInstance().format(new Date());
		return timeStamp;
	}

	public static String getTimeStamp() {
		// HH is the 24-hour clock, so 02:30 in the afternoon gives ...-143000.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String timeStamp = dateFormat.format(new Date());
		return timeStamp;
	}

	public FileLogRecord(String filename) {
		mFileName = filename;
		mDiskPath = Environment.getExternalStorageDirectory().getPath();
		
		if (mFileName == null || mFileName.isEmpty()) {
			throw new IllegalArgumentException("Invalid file name");
		}
		// Folder readiness is fixed here. If it is false, getLogFilePath returns null, and
		// write(String) returns false and writeFileLog writes nothing, without opening a file.
		mDiscReady = createLogFolder();
	}

	/**
	 * Returns true when the folder exists or mkdirs succeeds, and false on failure or on any
	 * exception. Running it again later does not change mDiscReady.
	 */
	public boolean createLogFolder() {
		boolean result = false;

		try {
			File sdDir = new File(mDiskPath);
			File fileDir = new File(sdDir, TARGET_FOLDER);
			if (!fileDir.exists()) {
				if (!fileDir.mkdirs()) {
					Log.e(TAG, "cannot create a folder: " + fileDir.getPath());
				} else {
					result = true;
				}
			} else {
				result = true;
			}
		} catch (Exception e) {
		}

		return result;
	}

	public String getLogFilePath() {
		// Built as the storage path, then /Log/, then the file name.
		String result = mDiskPath + "/" + TARGET_FOLDER + "/" + mFileName;

		if (!mDiscReady) {
			Logs.d(TAG, "Failed to create " + result);
			result = null;
		}

		return result;
	}

	/**
	 * Opens the streams lazily. emptyFile chooses truncate or append, but only when no stream is
	 * open yet. After an IOException it returns false and keeps any stream already open, unless
	 * autoclose is set.
	 */
	private boolean write(String strWrite, boolean newLine, boolean emptyFile, boolean autoclose) {
		boolean result = true;

		try {
			if (mfstream == null) {
				if (emptyFile)
					mfstream = new FileWriter(getLogFilePath(), false);
				else
					mfstream = new FileWriter(getLogFilePath(), true);
			}

			if (mOut == null) {
				mOut = new BufferedWriter(mfstream);
			}

			if (strWrite != null) {
				mOut.write(strWrite);
			}
			
			if (newLine) {
				mOut.write("\n");
			} 
			// Flushing on every call puts the text in the file even if close() is never called.
			mOut.flush();
		} catch (IOException e) {
			result = false;
			Log.e(TAG, "File write IOException : " + e.getMessage());
		}

		// Closing and nulling both streams makes the next call reopen the file.
		if (autoclose) {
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
				Log.e(TAG, "File close IOException : " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Always appends and leaves the streams open.
	 */
	public boolean write(String strWrite) {
		boolean result = false;
		
		// The result reflects readiness, non-null input and the IO outcome of the private write.
		if (mDiscReady && strWrite != null) {
			if (strWrite != null) {
				result = write(strWrite, false, false, false);
			}
		}
		
		return result;
	}

	public boolean writeLine(String strWrite) {
		// A null argument becomes "null\n" through string concatenation, and that text is written.
		strWrite += "\n";
		return write(strWrite);
	}	

	/**
	 * Closing the BufferedWriter also closes the wrapped FileWriter. The next write reopens the
	 * file in append mode.
	 */
	public void close() {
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
			Log.e(TAG, "File close IOException : " + e.getMessage());
		}
	}

	
	public void writeFileLog(String error) {
		writeFileLog(error, true);
	}


	private void writeFileLog(String error, boolean append) {
		FileWriter mFw = null;
		BufferedWriter mOut = null;

		if (!mDiscReady) {
			return;
		}
		try {
			mFw = new FileWriter(getLogFilePath(), append);
			mOut = new BufferedWriter(mFw);
			// For example, "Wifi FAIL" at 09:05:07 is written as "Wifi FAIL,date : 090507".
			mOut.write(error + ",date : " + mDate.format(new Date(System.currentTimeMillis())));
			mOut.write("\n");
			mOut.flush();
		} catch (IOException e) {
			Log.e(TAG, "file io error : " + e.toString());
		} finally {
			try {
				if (mFw != null) {
					mFw.close();
				}
				if (mOut != null) {
					mOut.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "file close error : " + e.toString());
			}
		}
	}


}
