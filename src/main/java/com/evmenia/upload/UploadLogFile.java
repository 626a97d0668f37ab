/*
 * Builds a result log through TestResultLog and either returns the text or writes it as a file to
 * an SMB share with jcifs, then reports the outcome to the calling activity. The test program path
 * and the burn-in path mirror each other. Each run method formats the time once, builds the log
 * and the verdict, derives the file name and folder from stored preferences, calls upload, then
 * shows a dialog, a toast and calls stopUploadFile. Each run method casts the activity to
 * TestResultActivity or BurnInActivity, so the activity given to the constructor must match the
 * method called.
 */
package com.evmenia.upload;

import android.app.Activity;
import android.os.SystemProperties;

import com.evmenia.burnin.MyTestManager;
import com.evmenia.burnin.manager.BurnInActivity;
import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.PreferenceFinder;
import com.evmenia.tp08a53.R;
import com.evmenia.tp08a53.TestResultActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class UploadLogFile {
    private static final String TAG = UploadLogFile.class.getSimpleName();
    private static final String mUserName = "YOUR_USERNAME";
    private static final String mPassword = "YOUR_PASSWORD";
    private static final String mDomain = "";
    /**
     * The directory for the log path value is appended after this base. The system property
     * SERVER_HOST_PROPERTY names the host; SERVER_HOST is its default.
     */
    private static final String SERVER_HOST = "203.0.113.55";
    public static final String SERVER_HOST_PROPERTY = "smb.server.ip";
    private static final String SERVER_PATH = "/user_log/MODAT_532/";

    private Activity mActivity = null;
    /**
     * Formats as 8 date digits, an underscore and 6 time digits. The same string goes into the
     * file name and the log's time line.
     */
    private SimpleDateFormat mDate = null;
    private List<Map<String, Object>> mTestLists = null;
    private MyTestManager mMyTestManager = null;

    public UploadLogFile(Activity ac) {
        mActivity = ac;
        mDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    }
    public UploadLogFile(Activity ac, List<Map<String, Object>> tl) {
        this(ac);
        mTestLists = tl;
    }

    public UploadLogFile(Activity ac, MyTestManager manager) {
        this(ac);
        mMyTestManager = manager;
    }

    /**
     * The base of the share, on the host that SERVER_HOST_PROPERTY names.
     */
    private static String getServerUri() {
        // The host is read each time from the system property, falling back to SERVER_HOST.
        // SERVER_PATH ends with "/", so the log path value appends as a subfolder.
        return "smb://" + SystemProperties.get(SERVER_HOST_PROPERTY, SERVER_HOST) + SERVER_PATH;
    }

    /**
     * Only builds the text, which TestResultActivity sends over its socket instead of writing a
     * file.
     */
    public String getTestProgramLog() {
        TestResultLog log = new TestResultLog(mActivity, mTestLists);
        String mUploadTime = mDate.format(new Date(System.currentTimeMillis()));
        String mTestLog = log.getTestResultLog(mUploadTime);
        return mTestLog;
    }

    public void runTestProgramLog() {
        TestResultLog log = new TestResultLog(mActivity, mTestLists);
        String mUploadTime = mDate.format(new Date(System.currentTimeMillis()));
        // The time is formatted once, so the file name and the log's time line match.
        String mTestLog = log.getTestResultLog(mUploadTime);
        String mTestResult = log.getTestResult();
        String mExtenstion = PreferenceFinder.getPrefsLogPathValue();
        String mSerialNo = PreferenceFinder.getPrefsDeviceSerialNoValue();
        // The name is serial_time_verdict_path.log. For example, serial "S1", path "FT" and a PASS
        // give "S1_<time>_PASS_FT.log" in the folder getServerUri() + "FT".
        String mFileName = mSerialNo + "_" + mUploadTime + "_" + mTestResult + "_" + mExtenstion + ".log";
        String upLoadServerUri = getServerUri() + mExtenstion;

        Logs.d(TAG, "mFileName : " + mFileName);
        Logs.d(TAG, "upLoadServerUri : " + upLoadServerUri);
        // upload returns only after the write ends or fails. showDialog and toastMsg post to the
        // UI thread, so the report works from any thread.
        boolean isUpload = upload(upLoadServerUri, mFileName, mTestLog);
        TestResultActivity activity = (TestResultActivity) mActivity;
        String msg;
        if (isUpload) {
            // On success the message names the file. On failure it names the folder URI.
            msg = String.format(activity.getString(R.string.upload_finish), mFileName);
        } else {
            msg = String.format(activity.getString(R.string.upload_error), upLoadServerUri);
        }
        activity.showDialog(isUpload, msg);
        activity.toastMsg(msg);
        // Called after success and after failure alike.
        activity.stopUploadFile();
    }

    public String getBurnInTestLog() {
        TestResultLog log = new TestResultLog(mActivity, mMyTestManager);
        String mUploadTime = mDate.format(new Date(System.currentTimeMillis()));
        String mTestLog = log.getBurnInResultLog(mUploadTime);
        return mTestLog;
    }

    public void runBurnInTestLog() {
        TestResultLog log = new TestResultLog(mActivity, mMyTestManager);
        String mUploadTime = mDate.format(new Date(System.currentTimeMillis()));
        String mTestLog = log.getBurnInResultLog(mUploadTime);
        String mTestResult = log.getBurnInResult();
        String extension = PreferenceFinder.getPrefsLogPathValue();
        // An empty log path value becomes "BURN", so burn-in logs still get a folder and a file
        // name suffix.
        String mExtenstion = extension.equals("") ? "BURN" : extension;
        String mSerialNo = PreferenceFinder.getPrefsDeviceSerialNoValue();
        String mFileName = mSerialNo + "_" + mUploadTime + "_" + mTestResult + "_" + mExtenstion + ".log";
        String upLoadServerUri = getServerUri() + mExtenstion;
        Logs.d(TAG, "mFileName : " + mFileName);
        Logs.d(TAG, "upLoadServerUri : " + upLoadServerUri);
        boolean isUpload = upload(upLoadServerUri, mFileName, mTestLog);
        BurnInActivity activity = (BurnInActivity) mActivity;
        String msg;
        if (isUpload) {
            msg = String.format(activity.getString(R.string.upload_finish), mFileName);
        } else {
            msg = String.format(activity.getString(R.string.upload_error), upLoadServerUri);
        }
        activity.showDialog(isUpload, msg);
        activity.toastMsg(msg);
        activity.stopUploadFile();
    }

    @SuppressWarnings("resource")
    private boolean upload(String file_path, String file_name, String test_log) {
        boolean isUpload = false;
        SmbFileOutputStream os = null;
        try {
            NtlmPasswordAuthentication auth =
                    new NtlmPasswordAuthentication(mDomain, mUserName, mPassword);
            SmbFile remoteFile = new SmbFile(file_path + "/" + file_name, auth);
            Logs.d(TAG, "mSmbFile : " + remoteFile);
            os = new SmbFileOutputStream(remoteFile);
            // getBytes uses the platform default charset.
            os.write(test_log.toString().getBytes());
            os.flush();
            isUpload = true;
        } catch (SmbException e) {
            Logs.e(TAG, "SmbException : " + e.getMessage());
        } catch (MalformedURLException e) {
            Logs.e(TAG, "MalformedURLException : " + e.getMessage());
        } catch (IOException e) {
            Logs.e(TAG, "IOException : " + e.getMessage());
        } catch (Exception e) {
            Logs.e(TAG, "Exception : " + e.getMessage());
        } finally {
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }
        }
        return isUpload;
    }
}
