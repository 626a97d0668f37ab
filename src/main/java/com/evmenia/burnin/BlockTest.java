/*
 * Checks storage by writing one block of a counting byte pattern to a scratch file and reading it
 * back. On API 24 and later it goes through a DocumentFile Uri via the ContentResolver; otherwise
 * it opens a fixed file under the given directory. blockTest holds mRunSemaphore for the whole
 * cycle, and each step first waits 10 ms on it, which releases the lock. Those waits are the only
 * moments stopTest can take the lock, set the stop flag and wake the test. Once stopped, each
 * later step skips its I/O and the block fails.
 */
package com.evmenia.burnin;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import com.evmenia.tp08a53.Logs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BlockTest {

    private static final String TAG = "BlockTest";
	/**
	 * Scratch file name joined to mPath; it is used only below API 24, where no DocumentFile Uri
	 * is used.
	 */
	private static final String OUTPUTFILE = "~testmem~.tmp";
    
	private Context mContext;
	private boolean mStopTest;
	private String mPath;
	private String mFilePath;
    private int mBlockSize;
    private final Object mRunSemaphore = new Object();
    protected byte[] mBuffer;
    
    /**
     * block_size sets the buffer length. A negative value throws when the buffer is allocated, and
     * zero makes every block pass with nothing written.
     */
    public BlockTest(Context context, String path, int block_size) {
    	mContext = context;
    	mStopTest = false;
    	mPath = path;
    	mBlockSize = block_size;
    	
        // Make sure the path ends with a separator.
        if (!mPath.endsWith("/")) {
        	mPath = mPath+"/";
        }
        mFilePath = mPath+OUTPUTFILE;

        if( mBuffer == null ) {
        	mBuffer = new byte[mBlockSize];
        }
        logd("Test File Path: " + mFilePath);
    }
    
    public void stopTest() {
    	// Blocks until the test thread is inside one of its 10 ms waits, since only then is the
    	// lock free; the notify ends that wait early.
    	synchronized (mRunSemaphore) {
            mStopTest = true;
            mRunSemaphore.notify();
    	}
    }
    
	public boolean blockTest(DocumentFile outputFile, int block) {
		boolean isPass = false;
		
		synchronized (mRunSemaphore) {
			try {
    			// Ends after 10 ms or on stopTest's notify; an interrupt is treated like a stop
    			// request.
    			mRunSemaphore.wait(10);
    		} catch (InterruptedException e) {
    			mStopTest = true;
    		}
    		if( mStopTest == false ) {
    			try {
	    			// A failed or skipped write leaves isPass false without reading.
	    			if(writeBlock(outputFile,(block==0 ? true:false)) == true) {
	    			   isPass = readBlock(outputFile, block);
	    			}
    			}catch(Exception e) {
    				// Exceptions from either step, including stream close failures thrown from
    				// their finally blocks, fail the block instead of propagating.
    				loge("blockTest failure", e);
    			}
    		}
			return isPass;
		}
    }
    
   private boolean writeBlock(DocumentFile outputFile,boolean firstBlock) throws IOException {
        boolean isWritten = false;
        
        OutputStream fos = null;
        BufferedOutputStream bos = null;
        ContentResolver contentResolver = null;
        FileOutputStream fdos = null;

        try {
        	// API 24 and later write through the DocumentFile's Uri. Older versions open mFilePath
        	// directly, and fos is set to the same stream so the finally block closes it in both
        	// cases.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        	contentResolver = mContext.getContentResolver();
	        	fos = contentResolver.openOutputStream(outputFile.getUri());
	            bos = new BufferedOutputStream(fos);
        	} else {
        		fdos = new FileOutputStream(mFilePath);
            	bos = new BufferedOutputStream(fdos);
            	fos = fdos;
        	}
            
        	for (int i = 0; i < mBlockSize; i++) {
        		// Byte i holds i truncated to 8 bits, so the pattern repeats every 256 bytes:
        		// index 255 holds -1 and index 257 holds 1.
        		mBuffer[i] = (byte)i;
        	}
        	
            synchronized (mRunSemaphore) {
                // blockTest already holds this lock; re-entering is allowed, and wait releases the
                // monitor fully, so stopTest still gets its chance.
                mRunSemaphore.wait(10);
                if (mStopTest == false) {
                	bos.write(mBuffer);
                    isWritten = true;
                }
            }
        } catch (Exception e) {
            // Open or write failures are logged and reported as not written; exceptions from
            // closing in finally still propagate.
            loge("writeBlock failure", e);
        } finally {
        	if( bos != null ) { bos.close(); }
        	if( fos != null ) { fos.close(); }
        }
        
        return isWritten;
    }
    
    private boolean readBlock(DocumentFile outputFile,int block) throws IOException {
    	// Starts true so that only a short read, a stop or a mismatch clears it.
    	boolean isCorrect = true;

    	InputStream fin = null;
        BufferedInputStream bis = null;
        ContentResolver contentResolver = null;
        FileInputStream fdin = null;
        
        try {
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        	{
	        	contentResolver = mContext.getContentResolver();
	        	fin = contentResolver.openInputStream(outputFile.getUri());
	            bis = new BufferedInputStream(fin);
        	}else {
        		fdin = new FileInputStream(mFilePath);
            	bis = new BufferedInputStream(fdin);
            	fin = fdin;
        	}
            synchronized (mRunSemaphore) {
                mRunSemaphore.wait(10);
                if (mStopTest == false) {
                	// The buffer still holds the written pattern, so a short or missing read
                	// fails the block.
                	isCorrect = (bis.read(mBuffer) == mBlockSize);
                } else {
                	isCorrect = false;
                }
            }
            // Compares every byte against the pattern writeBlock produced; a stop requested in
            // between also fails the block.
            for (int i = 0; isCorrect && i < mBlockSize; i++) {
            	if( mStopTest == true || mBuffer[i] != (byte)i ) {
            		isCorrect = false;
            		break;
            	}
            }
        } catch(Exception e){
            loge("readBlock failure", e);
            // Any failure to open or read counts as a bad block.
            isCorrect = false;
        } finally {
        	if( bis != null ) { bis.close(); }
        	if( fin != null ) { fin.close(); }
        }
        return isCorrect;
    }
    
    public void logd(String msg) {
        Logs.d(TAG, msg);
    }
        
    public void logw(String msg) {
        Logs.w(TAG, msg);
    }
    
    public void loge(String msg) {
        Logs.e(TAG, msg);
    }

    public void loge(String msg, Exception e) {
        Logs.e(TAG, msg, e);
    }
}
