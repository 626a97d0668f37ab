/*
 * Plays a bundled stereo clip and turns the way playback ends into a test result. onRunTest starts
 * the player while holding mTestingSemaphore and waits until a listener notifies it. onStart and
 * onStop bracket the run by telling the test manager to start and stop its audio media test.
 * onStop also releases the player.
 */
package com.evmenia.burnin;

import android.media.MediaPlayer;

import com.evmenia.burnin.manager.BurnInActivity;
import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.R;

/**
 * Passes when playback of the bundled clip ends normally. Fails on a playback error or when the
 * wait is interrupted.
 */
public class AudioTest extends TestItem {

	private static final String TAG = "BurnInTest-AudioTest";
	private boolean isInterrupted = false;
	private boolean isPlayError = false;
    private MediaPlayer mMediaPlayer;
	
	public AudioTest(String testName, int timeout) {
		super(testName, timeout);
	}
	
	@Override
	protected boolean onStart() {

		Logs.d(TAG, "onStart()");
		mMyTestMgr.startMediaTest(BurnInActivity.AUDIO_TEST);
		
		return true;
	}
	
	@Override
	protected TestResult onRunTest() {
		
		Logs.d(TAG, "onRunTest()");
		
		synchronized (mTestingSemaphore) {
			try {
				// playAudio runs while the lock is held, and the listeners must take the same lock
				// to notify. A completion or error therefore cannot signal before wait() starts
				// and releases the lock.
				playAudio();
				mTestingSemaphore.wait();
			} catch (InterruptedException e) {
				writeLogMessage("InterruptedException onRunTest().");
				isInterrupted = true;
			}
		}
		
		// Either flag fails the run, and both are cleared here so a later run starts clean.
		if( isInterrupted == true || isPlayError == true ) {
			isInterrupted = false;
			isPlayError = false;
			mTestResult = TestResult.TEST_FAIL;
		}else {
			mTestResult = TestResult.TEST_PASS;
		}
				 
		return mTestResult;
	}
	
	@Override
	protected void onStop() {

		super.onStop();
		Logs.d(TAG, "onStop()");
		
		// The error listener may already have released and nulled the player; then only the
		// manager is told to stop.
		if( mMediaPlayer != null ) {
            logd("onStop() mMediaPlayer.isPlaying() : " + mMediaPlayer.isPlaying());
            
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        } 
		mMyTestMgr.stopMediaTest(BurnInActivity.AUDIO_TEST);
	}
    
	private void playAudio() {
        mMediaPlayer = MediaPlayer.create(mActivity, R.raw.test_stereo);
        
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                Logs.e(TAG, "Play Audio Get Error, what : " + what + ", extra : " + extra);
                isPlayError = true;

                if( mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                 } 
                // An error ends the playback, so the wait ends whatever the released player says.
                synchronized (mTestingSemaphore) {
                    mTestingSemaphore.notify();
                }
                // Returning false means the player also calls the completion listener after this
                // error.
                return false;
            }
        });
        
        mMediaPlayer .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        	
            @Override
            public void onCompletion(MediaPlayer player) {
            	logd("****onCompletion()");
            
                notifySemaphore(player);
            }
        });
        
       
        mMediaPlayer.start();
    }
    
	private void notifySemaphore(MediaPlayer player) {
		synchronized (mTestingSemaphore) {	
			// Notifies only once playback has stopped, so a completion callback while the player
			// still reports playing leaves the test waiting.
			if(!player.isPlaying()) {
				mTestingSemaphore.notify();
			}
		}
	}
	
}
