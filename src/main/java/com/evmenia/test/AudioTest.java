/*
 * Runs one speaker, microphone or earphone check, chosen by an int extra, and returns pass or fail
 * to the activity that started it. onResume starts the test. Record modes capture a few seconds
 * from the microphone into a 3GP file in the app's files directory, and setState then plays that
 * file back. Play modes play a bundled mono or stereo raw clip, and earphone modes first wait for
 * a dialog's OK. mState (idle, recording or playing) drives the screen through setState and
 * signalStateChanged, while a one-second handler tick moves the progress bar. Once playback ends
 * the Pass and Fail buttons appear; either button, or any error path, sets the result and finishes
 * the activity.
 */
package com.evmenia.test;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evmenia.tp08a53.Constants;
import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Acts as its own button, recorder-info, completion and error listener, so every callback below
 * reads and changes the same fields.
 */
public class AudioTest extends AppCompatActivity implements MediaRecorder.OnInfoListener,
                                                          View.OnClickListener,
                                                          MediaPlayer.OnCompletionListener,
                                                          MediaPlayer.OnErrorListener {

    // variable declarations
    private final static String TAG = "AudioTest";
    private ProgressBar progressBar;
    private TextView tx;
    private Button startBtn, passBtn, failBtn;

    /**
     * Holds one of IDLE_STATE, RECORDING_STATE or PLAYING_STATE, and only setState assigns it.
     */
    private int mState = IDLE_STATE;
    private long mSampleStart = 0;      // Time at which latest record or play operation started
    /**
     * Measured in whole seconds, because the stop methods divide elapsed milliseconds by 1000, so
     * 2999 ms gives 2.
     */
    private int mSampleLength = 0;      // Length of current sample
    /**
     * Play durations in milliseconds, used only to size the progress bar: 1000 gives a maximum of
     * 1 and 3000 gives 3.
     */
    private static final int MONO_AUDIO_TESTTIME = 1000;
    private static final int STEREO_AUDIO_TESTTIME = 3000;
    /**
     * Progress maximum for recording and for playing the recording back; the recorder's hard limit
     * is one second longer, and the tick forces a stop past two seconds more.
     */
    private static final int RECORD_TESTTIME_SEC = 3;

    public static final String TESTMEDIA = "media";
    public static final String TESTNAME = "name";
    /**
     * Values of the TESTMEDIA extra: 0 and 4 record and then play back, 1 and 2 play a clip, and 3
     * plays a clip after the earphone prompt.
     */
    public static final int
        SPEAKER_AND_MICROPHONE          = 0,
        PLAY_STEREO_AUDIO               = 1,
        PLAY_MONO_AUDIO                 = 2,
        PLAY_STEREO_AUDIO_EARPHONE      = 3,
        SPEAKER_AND_MICROPHONE_EARPHONE = 4;

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * Static, so every instance shares it; each onCreate rebuilds it.
     */
    private static String mRecordTestFileName;

    /**
     * Toggled by the start button to choose start or stop, and reset to false whenever the state
     * returns to idle.
     */
    private boolean mStart;
    private int mTestMode;
    private String mTestName;

    /**
     * Two groups reuse the same numbers (NO_ERROR and IDLE_STATE are both 0, SDCARD_ACCESS_ERROR
     * equals RECORDING_STATE), so state values may go only to setState and error values only to
     * setError.
     */
    public static final int
            NO_ERROR = 0,
            IDLE_STATE = 0,
            RECORDING_STATE = 1,
            PLAYING_STATE = 2,
            SDCARD_ACCESS_ERROR = 1,
            INTERNAL_ERROR = 2,
            IN_CALL_RECORD_ERROR = 3,           // cannot use the mic while in call
            IO_ERROR = 4;

    private final Handler mHandler = new Handler();
    /**
     * Calls updateTimerView, which posts this runnable again after 1000 ms for as long as the
     * state is recording or playing.
     */
    private Runnable mUpdateTimer = new Runnable() {
        public void run() {
            updateTimerView();
        }
    };

    //
    // oncreate callback
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);

        getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // the recording test file is written to the app's files directory
        mRecordTestFileName = getFilesDir().getAbsolutePath();
        // Adds the separator only when the directory path lacks one, so the file name joins it
        // with exactly one slash.
        if (!mRecordTestFileName.endsWith("/")) mRecordTestFileName += "/";

        mRecordTestFileName += "recordtest.3gp";
        Log.d(TAG, "Recording test file=" + mRecordTestFileName);

        // initialize screen components
        tx = (TextView) findViewById(R.id.hint);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        startBtn = (Button) findViewById(R.id.btnStart);
        startBtn.setOnClickListener(this);

        passBtn = (Button) findViewById(R.id.btnPass);
        passBtn.setOnClickListener(this);

        failBtn = (Button) findViewById(R.id.btnFail);
        failBtn.setOnClickListener(this);

        // test info from our parent
        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so a missing mode runs
        // SPEAKER_AND_MICROPHONE.
        mTestMode = bundle.getInt(TESTMEDIA);

        mTestName = bundle.getString(TESTNAME);
        // With no name, or an empty one, the title stays unchanged and TAG becomes the name shown
        // on dialogs.
        if ((mTestName != null) && (mTestName.length() > 0))
             setTitle(mTestName);
        else mTestName = TAG;

        // check for MIC test
        if ( (mTestMode == SPEAKER_AND_MICROPHONE) || (mTestMode == SPEAKER_AND_MICROPHONE_EARPHONE))
            startBtn.setText(R.string.str_record);
        else
            startBtn.setText(R.string.str_playback);
    }

    //
    //  on_resume callback
    //
    @Override
    protected void onResume() {
        // Every resume restarts the test for mTestMode, so the earphone modes show their prompt
        // again each time.
        super.onResume();

        // start up test
        doTest(mTestMode);
    }

    public int state() {
        return mState;
    }

    public int progress() {
        if (mState == RECORDING_STATE || mState == PLAYING_STATE) {
            // Whole seconds since the last start: 2500 ms elapsed gives 2. In the idle state it
            // returns 0.
            return (int) ((SystemClock.uptimeMillis() - mSampleStart) / 1000);
        }
        return 0;
    }

    public int sampleLength() {
        return mSampleLength;
    }

    /*
     * Button callbacks
     */
    @Override
    public void onClick(View v) {
        try {
            switch(v.getId()) {
                case R.id.btnStart:
                    // A failed start or stop shows the internal error and fails the test below.
                    mStart = !mStart;
                    // Record modes drive the recorder and all other modes the player; mStart picks
                    // start or stop.
                    if ((mTestMode == SPEAKER_AND_MICROPHONE) || (mTestMode == SPEAKER_AND_MICROPHONE_EARPHONE)){
                        if (mStart) startRecording();
                        else stopRecording();
                    } else {
                        if (mStart)
                            playTestAudio_UseFd(mTestMode);
                        else
                            stopPlayback();
                    }
                    break;

                case R.id.btnPass:
                    saveTestResult(true);
                    break;

                case R.id.btnFail:
                    saveTestResult(false);
                    break;

                default:
                    break;
            }
        }
        catch (Exception e) {
            // Any exception ends the test: setError shows the internal error and records a
            // failure.
            Log.e(TAG, "error: " + e.getMessage(), e);
            setError(INTERNAL_ERROR);
        }
    }

    /*
     * Show a dialog for ear-phone test, and start the audio test when the OK button is pressed.
     */
    protected void earphoneTest(String title, int hintResId) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(title);
        dlgBuilder.setMessage(hintResId);
        dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                        // Only the two earphone modes open this dialog, so any mode other than 3
                        // here is mode 4, which records.
                        if (mTestMode == PLAY_STEREO_AUDIO_EARPHONE)
                            playTestAudio_UseFd(mTestMode);
                        else
                            startRecording();
                } catch (Exception e) {
                    Log.e(TAG, "error: " + e.getMessage(), e);
                }
            }
        });
        // The dialog can't be cancelled, so the test starts only after OK.
        dlgBuilder.setCancelable(false).show();
    }

    /*
     * Audio test engine: playback test sound or record audio
     */
    private void doTest(Integer testMedia) {
        try {
            // A mode that matches no case starts nothing and leaves the screen idle.
            switch (testMedia) {
                // Speaker and Microphone
                case SPEAKER_AND_MICROPHONE:
                    startRecording();
                    break;

                // Play test audio
                case PLAY_STEREO_AUDIO:
                case PLAY_MONO_AUDIO:
                    playTestAudio_UseFd(testMedia);
                    break;
                // Ear-phone Playback test
                case PLAY_STEREO_AUDIO_EARPHONE:
                    earphoneTest(mTestName, R.string.str_hintEarPhone);
                    break;

                // Ear-phone and Microphone test
                case SPEAKER_AND_MICROPHONE_EARPHONE:
                    earphoneTest(mTestName, R.string.str_hintEarPhone);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * MediaPlayer.create returns a player that is already prepared, so start follows at once;
     * unlike playTestAudio_UseFd, this leaves the progress maximum unchanged.
     */
    private void playTestAudio(Integer testMedia) throws Exception {
        killMediaPlayer();
        mPlayer =
            MediaPlayer.create(
                    this,
                    testMedia == PLAY_MONO_AUDIO ? R.raw.test_mono : R.raw.test_stereo
            );
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.start();

        mSampleStart = SystemClock.uptimeMillis();
        mSampleLength = 0;
        setState(PLAYING_STATE);
    }

    // testMedia  2: play mono audio
    //            otherwise: play stereo audio
    private void playTestAudio_UseFd(Integer testMedia) throws Exception {
        killMediaPlayer();
        // Stereo is the default; only PLAY_MONO_AUDIO swaps in the mono clip and its shorter
        // duration.
        int rawid = R.raw.test_stereo;
        int testtimms = STEREO_AUDIO_TESTTIME;
        if (testMedia == PLAY_MONO_AUDIO) {
            rawid = R.raw.test_mono;
            testtimms = MONO_AUDIO_TESTTIME;
        }
        AssetFileDescriptor fd = getResources().openRawResourceFd(rawid);
        // Converts the duration to seconds for the bar: 3000 gives 3, 1000 gives 1.
        int maxVal = testtimms / 1000;
        progressBar.setMax(maxVal);
        // With no descriptor nothing plays and the state stays idle.
        if (fd != null) {
            try {
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnErrorListener(this);
                mPlayer.prepare();
                mPlayer.start();
            } catch (IllegalArgumentException e) {
                // Each failure releases the player, shows an error dialog and ends the test as
                // failed; the return skips the timing and state change below.
                setError(INTERNAL_ERROR);
                mPlayer.release();
                mPlayer = null;
                saveTestResult(false);
                return;
            } catch (IOException e) {
                setError(IO_ERROR);
                mPlayer.release();
                mPlayer = null;
                saveTestResult(false);
                return;
            }

            // Timing starts only after start returns, so progress counts from the moment audio
            // begins.
            mSampleStart = SystemClock.uptimeMillis();
            mSampleLength = 0;
            setState(PLAYING_STATE);
        }
    }

    /*
     * Play recorded audio
     */
    private void playRecording() throws Exception {
        killMediaPlayer();
        FileInputStream istream = null;
        try {
            // The recording is capped near three seconds, so the bar uses the same maximum as
            // recording.
            progressBar.setMax(RECORD_TESTTIME_SEC);
            mPlayer = new MediaPlayer();
            File file = new File(mRecordTestFileName);
            istream = new FileInputStream(file);
            mPlayer.reset();
            mPlayer.setDataSource(istream.getFD());

            // Plays the recording on the voice-call stream instead of the music stream;
            // MediaPlayer needs the stream type set before prepare.
            mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepare();
            mPlayer.start();

        } catch (IllegalArgumentException e) {
            setError(INTERNAL_ERROR);
            mPlayer.release();
            mPlayer = null;
            saveTestResult(false);
            return;
        } catch (IOException e) {
            setError(IO_ERROR);
            mPlayer.release();
            mPlayer = null;
            saveTestResult(false);
            return;
        } finally {
            // The player keeps its own copy of the descriptor.
            if (istream != null) istream.close();
        }

        mSampleStart = SystemClock.uptimeMillis();
        mSampleLength = 0;
        setState(PLAYING_STATE);
    }

    private void stopPlayback() {
        if (mPlayer != null) {
            // Setting mPlayer to null after release makes later calls return without doing
            // anything, so stop(), killMediaPlayer and onDestroy can all call this.
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            mSampleLength = (int) ((SystemClock.uptimeMillis() - mSampleStart) / 1000);
            // Leaving the playing state shows the hint and the Pass and Fail buttons.
            setState(IDLE_STATE);
        }
    }

    /*
     * Recording audio
     */
    private void startRecording() throws Exception {
        // Stops any earlier recorder and deletes the old file, so this run writes a new one.
        killMediaRecorder();
        File mRecALLFile = new File(mRecordTestFileName);
        if (mRecALLFile.exists()) mRecALLFile.delete();

        progressBar.setMax(RECORD_TESTTIME_SEC);

        mRecorder = new MediaRecorder();
        // MediaRecorder needs the source before the output format, and the format before the
        // encoder and output file; changing this order makes the setters throw
        // IllegalStateException.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOnInfoListener(this);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // 8000 Hz is the sampling rate of AMR narrowband.
        mRecorder.setAudioSamplingRate(8000);
        mRecorder.setOutputFile(mRecordTestFileName);
        // (3 + 1) * 1000 = 4000 ms; when the limit is reached, onInfo stops the recording.
        mRecorder.setMaxDuration((RECORD_TESTTIME_SEC + 1) * 1000);

        try {
            // If prepare fails, the test is failed and finished with no dialog.
            mRecorder.prepare();
        } catch (IOException e) {
            // handle error
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            saveTestResult(false);
            return;
        }

        try {
            mRecorder.start();
        } catch (RuntimeException exception) {
            // The message shown depends on the audio mode: in-call mode gives the record error and
            // any other mode the internal error.
            AudioManager audioMngr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            boolean isInCall = (audioMngr.getMode() == AudioManager.MODE_IN_CALL);

            if (isInCall)   setError(IN_CALL_RECORD_ERROR);
            else            setError(INTERNAL_ERROR);

            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            saveTestResult(false);
            return;
        } catch (Exception e) {
            // Any other exception is logged and the test fails with no dialog.
            Log.d(TAG, e.toString());
            saveTestResult(false);
            return ;
        }

        mSampleStart = SystemClock.uptimeMillis();
        mSampleLength = 0;
        setState(RECORDING_STATE);
    }

    // Stops recording
    private void stopRecording() {
        if (mRecorder != null) {
            // Moving to idle from recording makes setState start playing the new file.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            mSampleLength = (int) ((SystemClock.uptimeMillis() - mSampleStart) / 1000);
            setState(IDLE_STATE);
        }
    }

    /**
     * Logs and swallows any exception from stopping, so the start paths and onDestroy continue.
     */
    private void killMediaRecorder() {
        try {
            stopRecording();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    private void killMediaPlayer() {
        try {
            stopPlayback();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /*
     * Lifecycle callback
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // switch to SPEAKER mode
        logd("Switch to Speaker (MODE_NORMAL)");
        AudioManager audioMngr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Puts the audio mode back to normal after the test.
        audioMngr.setMode(AudioManager.MODE_NORMAL);

        // The recorder is stopped first because that moves the state into playing the recording
        // back; the player stop that follows then ends that playback too.
        killMediaRecorder();
        killMediaPlayer();
    }

    /*
     * Media callback
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        stop();
        setError(IO_ERROR);
        return true;
    }
    public void onCompletion(MediaPlayer mp) {
        // Reached when either the test clip or the recording finishes playing.
        stop();
    }
    public void stop() {
        // Each stop does nothing when its object is null, so calling both is harmless.
        stopRecording();
        stopPlayback();
    }

    /*
     * Utils
     */
    private void setState(int state) {
        // Asking for the current state again does nothing, so repeated stops don't show the hint
        // or buttons again.
        if (state == mState) return;

        if (state == IDLE_STATE) {
            if (mState == RECORDING_STATE) {
                // recording finished: play it back
                try {
                    // playRecording sets PLAYING_STATE itself, so the return keeps that state from
                    // being overwritten by idle; if it throws, the code falls through to idle.
                    playRecording();
                    return;
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            else if (mState == PLAYING_STATE) {
                if ( (mTestMode == SPEAKER_AND_MICROPHONE) || (mTestMode == SPEAKER_AND_MICROPHONE_EARPHONE))
                     tx.setText(R.string.status_to_record);
                else tx.setText(R.string.status_to_play);

                passBtn.setVisibility(View.VISIBLE);
                failBtn.setVisibility(View.VISIBLE);
            }
            // else nothing to do
        }
        // mState is set before the signal because updateTimerView reads it to decide whether to
        // keep ticking.
        mState = state;
        signalStateChanged(mState);
    }

    private void signalStateChanged(int state) {
        switch (state) {
            case IDLE_STATE:
                // Clearing mStart makes the next start tap start again instead of stopping.
                mStart = false;
                startBtn.setVisibility(View.VISIBLE);
                break;

            case RECORDING_STATE:
                passBtn.setVisibility(View.INVISIBLE);
                failBtn.setVisibility(View.INVISIBLE);
                // Resets the bar and starts the one-second tick chain for the new recording or
                // playback.
                progressBar.setProgress(0);
                updateTimerView();
                tx.setText(R.string.status_recording);
                startBtn.setVisibility(View.INVISIBLE);
                break;

            case PLAYING_STATE:
                passBtn.setVisibility(View.INVISIBLE);
                failBtn.setVisibility(View.INVISIBLE);
                progressBar.setProgress(0);
                updateTimerView();
                tx.setText(R.string.status_playing);
                startBtn.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void setError(int error) {
        // Display error messages
        Resources res = getResources();
        String message = null;
        // Each known code maps to a message; an unknown code shows no dialog but still fails the
        // test.
        switch (error) {
            case SDCARD_ACCESS_ERROR:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case INTERNAL_ERROR:
                message = res.getString(R.string.error_internal);
                break;
            case IN_CALL_RECORD_ERROR:
                message = res.getString(R.string.error_record);
                break;
            case IO_ERROR:
                message = "IO access error";
                break;
        }
        if (message != null) {
            Log.d(TAG, message);

            new AlertDialog.Builder(this)
                .setTitle(mTestName)
                .setMessage(message)
                .setPositiveButton(R.string.str_ok, null)
                .setCancelable(false)
                .show();
        }
        // Every error ends the test as failed and finishes the activity.
        saveTestResult(false);
    }

    /*
     * Return the test result to the caller and close the test
     */
    protected void saveTestResult(boolean isOK) {
        String saveType = null;
        // The result code is RESULT_OK in both cases; pass or fail travels as the Intent action.
        if (isOK) saveType = Constants.TEST_STR_RESULT_PASS;
        else saveType = Constants.TEST_STR_RESULT_FAIL;

        if (saveType != null)
            setResult(RESULT_OK, new Intent().setAction(saveType));

        finish();
    }

    private void updateTimerView() {
        boolean has_timer = false;
        if (mState == RECORDING_STATE || mState == PLAYING_STATE) {
            has_timer = true;
        }

        int nTestTime = progress();
        progressBar.setProgress(nTestTime);

        if (mState == RECORDING_STATE) {
            // At exactly three seconds the hint changes to recording complete.
            if (nTestTime == RECORD_TESTTIME_SEC) {
                tx.setText(R.string.status_recorded_complete);
            } else {
                // Past five seconds (3 + 2) the recording is stopped here; the 4000 ms limit
                // normally stops it first.
                if (nTestTime > (RECORD_TESTTIME_SEC + 2)) {
                    // Something wrong
                    stopRecording();
                    return;
                }
            }
        }

        if (has_timer) {
            // Once the state is idle, no further tick is posted, which ends the chain.
            mHandler.postDelayed(mUpdateTimer, 1000);
        }
    }

    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
        }
    }

    //----------------------------
    // Back key and message helpers
    //----------------------------
    public void onBackPressed() {
         // super isn't called, so the back key never leaves; the only exits are Pass, Fail or an
         // error.
         toastMsg(R.string.backKeyDisabled);
    }
    protected void toastMsg(final String msg) {
        // Posting through runOnUiThread lets callers on any thread show a toast.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(AudioTest.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    protected void toastMsg(int resid) {
        String msg = getResources().getString(resid);
        toastMsg(msg);
    }
    public void logd(String msg) {
        Logs.d(TAG, msg);
    }
}
