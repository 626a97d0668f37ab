/*
 * Drives one playback through the activity. onStart creates the player, registers a surface
 * callback that hands the player the display, and asks the test manager to start the video test.
 * onRunTest pauses up to three seconds and prepares the bundled video in play(). It then waits
 * with no timeout until notifySemaphore is called from the completion or error listener or from
 * onStop. isPlayError and isInterrupted are shared with those callbacks and cleared once onRunTest
 * has read them, and onStop releases the player and tells the manager to stop.
 */
package com.evmenia.burnin;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.evmenia.burnin.manager.BurnInActivity;

/**
 * Plays a bundled video once on the activity's surface. Completion and playback errors both wake
 * the run. A completed playback counts as PASS; a playback error or an interrupt fails it.
 */
public class MediaTest extends TestItem {

    private MediaPlayer         mMediaPlayer;
    private boolean             isInterrupted = false;
    private boolean             isPlayError = false;
    private static final String TAG = MediaTest.class.getSimpleName();

    public MediaTest(String title, int testTimeout) {
        super(title, testTimeout);
    }

    @Override
    protected boolean onStart() {
        logd("onStart()");
        mMediaPlayer = new MediaPlayer();
        addVideoView();
        mMyTestMgr.startMediaTest(BurnInActivity.VIDEO_TEST);
        return true;
    }

    @Override
    protected TestResult onRunTest() {
        logd("onRunTest()");
        synchronized (mTestingSemaphore) {
            try {
                // Pauses up to 3 s before playing, so the surface callback can hand the player its
                // display; a notify ends this early.
                mTestingSemaphore.wait(3000);
                play();
                // No timeout: only notifySemaphore, from onCompletion, onError or onStop, wakes
                // the run.
                mTestingSemaphore.wait();
            } catch (InterruptedException e) {
                writeLogMessage("InterruptedException onRunTest().");
                isInterrupted = true;
            }
            loge("finish play video");
            if(isInterrupted || isPlayError) {
                isInterrupted = false;
                isPlayError = false;
                mTestResult = TestItem.TestResult.TEST_FAIL;
            } else
                mTestResult = TestItem.TestResult.TEST_PASS;
        }
        return mTestResult;
    }

    @Override
    protected void onStop() {
        super.onStop();
        logd("onStop()");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMyTestMgr.stopMediaTest(BurnInActivity.VIDEO_TEST);
        // Wakes onRunTest if it is still waiting, so the run does not stay blocked after the
        // player is released.
        notifySemaphore();
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
    }

    private SurfaceHolder.Callback videoCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            logd("video surfaceCreated() holder : " + holder);
            // The player draws on this holder; the callback removes itself when the surface is
            // destroyed.
            mMediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            logd("video surfaceChanged()");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            logd("video surfaceDestroyed()");
            holder.removeCallback(this);
        }
    };

    private void addVideoView() {
        mActivity.getSurfaceHolder().addCallback(videoCallback);
    }

    /**
     * Builds an android.resource URI to the raw resource bbb_short in this app's package.
     */
    private String getVideoPath() {
        return "android.resource://" + mActivity.getPackageName()
                + "/raw/" + "bbb_short";
    }

    private synchronized void play() {
        logd("play()");
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(mActivity, Uri
                        .parse(getVideoPath()));
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mediaplayer) {
                        logd("video onPrepared()");
                        // Playback begins only once preparation is done; prepare() below is
                        // synchronous.
                        mMediaPlayer.start();
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        logd("video onCompletion()");
                        stopMediaPlayer();
                        notifySemaphore();
                    }
                });
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        loge("Play Video Get Error, what : " + what
                                + ", extra : " + extra);
                        isPlayError = true;
                        stopMediaPlayer();
                        notifySemaphore();
                        // Returning false lets MediaPlayer also call the completion listener,
                        // which notifies again.
                        return false;
                    }
                });
                mMediaPlayer.prepare();
            }
        } catch (Exception e) {
            loge("video source data Exception : ", e);
            // The player is released here only if it was already playing; otherwise it stays for
            // onStop to release.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Stops and releases only a playing player. After a normal completion isPlaying is false, so
     * the player is left for onStop to release.
     */
    private void stopMediaPlayer() {
        logd("stopMediaPlayer()");
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            logd("stop and release");
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * notify wakes a single waiter and needs the monitor, hence the synchronized block. Any
     * exception fails the test.
     */
    private void notifySemaphore() {
        logd("notifySemaphore()");
        try {
            synchronized (mTestingSemaphore) {
                mTestingSemaphore.notify();
            }
        } catch (Exception e) {
            loge("notifySemaphore() Exception", e);
            mTestResult = TestResult.TEST_FAIL;
        }
    }
}
