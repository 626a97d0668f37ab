/*
 * Keeps two FileLog objects, one whose file name starts with F- and one with M-, both named from
 * two values read through SerialNo, and hands them out by type code. getInstance creates one
 * shared instance on first use. Every construction, including that first one, empties both log
 * files.
 */
package com.evmenia.test;

import com.evmenia.tp08a53.Logs;
import com.cyvator.serialno.SerialNo;
import com.cyvator.util.FileLog;

import java.io.File;

public class FileLogUtility {
    private final static String TAG = FileLogUtility.class.getSimpleName();
    private static FileLogUtility mInstance;
    //FileLog
    private FileLog mM_FileLog;
    private FileLog mF_FileLog;
    private SerialNo mSerialNo = new SerialNo();

    public static FileLogUtility getInstance(){
        if( mInstance == null ){
            mInstance = new FileLogUtility();
        }
        return mInstance;
    }

    public FileLogUtility(){
        mF_FileLog = new FileLog(getLogFileName(true));
        mM_FileLog = new FileLog(getLogFileName(false));

        mF_FileLog.clearLogFile();
        mM_FileLog.clearLogFile();
    }

    /**
     * Builds the prefix, then read 0 plus '-', then read 1 plus '.log'; a null read drops its
     * part. For example, reads A1 and B2 give F-A1-B2.log, while a null second read gives F-A1-.
     */
    private String getLogFileName( boolean isFactory ) {
        StringBuilder strBld = new StringBuilder();

        strBld.append( isFactory == true ? "F-" : "M-" );

        String strSN = mSerialNo.readSN( 0 );
        if( strSN != null )
            strBld.append( strSN + "-" );

        String strPN = mSerialNo.readSN( 1 );
        if( strPN != null )
            strBld.append(strPN + ".log");

        return strBld.toString();
    }

    /**
     * Type 1 gives the F- log and type 2 the M- log; any other value returns null. If the log file
     * path does not exist yet, createLogFolder is called before the object is returned.
     */
    public FileLog getLogObject( int type ){
        FileLog logObj = null;
        switch( type ) {
            case 1:{
                File f_log = new File(mF_FileLog.getLogFilePath());
                Logs.d(TAG, "f_log.exists()=" +f_log.exists());
                if( !f_log.exists() ){
                    mF_FileLog.createLogFolder();
                }
                logObj = mF_FileLog;
                break;
            }
            case 2:{
                File m_log = new File(mM_FileLog.getLogFilePath());
                Logs.d(TAG, "m_log.exists()=" +m_log.exists());
                if( !m_log.exists() ){
                    mM_FileLog.createLogFolder();
                }
                logObj = mM_FileLog;
                break;
            }
        }
        return logObj;
    }
}
