/*
 * Tests the audio screens through AudioTest's states: RECORDING_STATE, then PLAYING_STATE, then
 * IDLE_STATE with Pass shown, then the answer handed back to the screen that started it. Every
 * media source is given one second, so the waits are fixed: 6000 ms covers recording and 2000 ms
 * more covers the one-second playback. record stands in for the microphone by writing the file the
 * screen later plays.
 */
package com.evmenia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.evmenia.tp08a53.AppRunner;
import com.evmenia.tp08a53.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private final AppRunner app = new AppRunner();

    @Before
    public void setUp() {
        Screens.reset();
        // Every clip and recording plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static boolean shown(Activity audio, int id) {
        return audio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The microphone's part: the recording the recorder writes while it records. */
    private static void record(Activity audio) throws IOException {
        // Eight hundred zero bytes in the files folder, so a recording exists when playback
        // starts.
        try (FileOutputStream out = new FileOutputStream(new File(audio.getFilesDir(), "recordtest.3gp"))) {
            out.write(new byte[800]);
        }
    }

    /** Runs AudioTest's recording and playback to its end, then answers it. */
    private void recordPlayAndAnswer(Activity audio, String button) throws IOException {
        assertTrue(audio instanceof AudioTest);
        // The screen must still be recording when the fake recording is written.
        assertEquals(AudioTest.RECORDING_STATE, ((AudioTest) audio).state());
        record(audio);
        Screens.idle(app, 6000);
        assertEquals(AudioTest.PLAYING_STATE, ((AudioTest) audio).state());
        // Pass stays hidden while playback runs, so no answer can come early.
        assertTrue(!shown(audio, R.id.btnPass));
        Screens.idle(app, 2000);
        assertEquals(AudioTest.IDLE_STATE, ((AudioTest) audio).state());
        assertTrue(shown(audio, R.id.btnPass));
        app.tap(button);
    }

    @Test
    public void speakerAndMicRecordsPlaysBackAndAnswersTheList() throws IOException {
        Activity audio = Screens.fromList(app, "Speaker and MIC");
        // The answer is read from the SpeakerMicTest that launched AudioTest, not from AudioTest
        // itself.
        Activity screen = Screens.created(SpeakerMicTest.class);
        recordPlayAndAnswer(audio, "Pass");
        assertEquals("testPass", Screens.answer(screen));
        // The result is stored under "Speaker and MIC Test", not under the row's label.
        assertEquals(TestResult.TEST_RESULT_PASS.ordinal(), Screens.stored("Speaker and MIC Test"));
    }

    @Test
    public void earPhoneRecordsAfterTheHintAndAnswers() throws IOException {
        Activity audio = app.start(EarPhoneTest.class, null, 0);
        Activity screen = Screens.created(EarPhoneTest.class);
        // OK dismisses the hint, and only then does recording start.
        app.tap("OK");
        recordPlayAndAnswer(audio, "Fail");
        assertEquals("testFail", Screens.answer(screen));
    }

    @Test
    public void speakerPlaysTheMonoClipAndAnswers() {
        AudioTest audio = (AudioTest) app.start(SpeakerTest.class, null, 0);
        Activity screen = Screens.created(SpeakerTest.class);
        assertEquals(AudioTest.PLAYING_STATE, audio.state());
        assertEquals(1, ((ProgressBar) audio.findViewById(R.id.progressBar1)).getMax()); // the mono clip's second
        // 1500 ms passes the one-second clip, with room for its completion callback.
        Screens.idle(app, 1500);
        assertEquals(AudioTest.IDLE_STATE, audio.state());
        app.tap("Pass");
        assertEquals("testPass", Screens.answer(screen));
    }
}
