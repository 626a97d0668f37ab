/*
 * Each test gets a fresh temporary folder, passed in the gpio.sysfs property and laid out as
 * gpioN/value files that the screens read and write as pin levels. value creates the pin folder on
 * demand, level writes one pin, and levels reads several pins in order as one string. idle
 * advances the main looper's clock, and result gives the action a finished screen answered with. A
 * symbolic link from pin 24's value to pin 119's stands for a wire: what is written on 119 reads
 * back on 24.
 */
package com.evmenia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ProgressBar;

import com.evmenia.tp08a53.AppRunner;
import com.evmenia.tp08a53.MainActivity;
import com.evmenia.tp08a53.R;
import com.evmenia.tp08a53.TestMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** DIO, DI and DO on the GpioController stand-in's folder, and the LEDs through libi2c. */
@RunWith(RobolectricTestRunner.class)
public class IoScreensTest {
    private final AppRunner mApp = new AppRunner();
    private Path mGpio;

    @Before
    public void gpioFolder() throws IOException {
        mGpio = Files.createTempDirectory("gpio");
        // The property must be set before any screen starts, since the folder is found through it.
        System.setProperty("gpio.sysfs", mGpio.toString());
    }

    @After
    public void clear() {
        // Cleared so that a later test does not read this test's folder.
        System.clearProperty("gpio.sysfs");
    }

    private Path value(int pin) throws IOException {
        // createDirectories leaves an existing folder as it is, so this can be called for the same
        // pin again and again.
        return Files.createDirectories(mGpio.resolve("gpio" + pin)).resolve("value");
    }

    private void level(int pin, String level) throws IOException {
        Files.write(value(pin), level.getBytes());
    }

    private String levels(int... pins) throws IOException {
        StringBuilder out = new StringBuilder();
        for (int pin : pins) {
            out.append(new String(Files.readAllBytes(value(pin))));
        }
        return out.toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String result(Activity screen) {
        // A running screen reports "still running" instead of null, so a failed assertEquals shows
        // the state.
        return screen.isFinishing() ? shadowOf(screen).getResultIntent().getAction() : "still running";
    }

    private Activity tapIn(String row) {
        mApp.tap(row);
        return mApp.front();
    }

    @Test
    public void dioPassesWiredFromSystemList() throws IOException {
        // The link is made before pin 119 has a value file; it resolves once that file is written.
        Files.createSymbolicLink(value(24), value(119));
        mApp.start(MainActivity.class, null, -1);
        mApp.tap("Test");
        Activity dio = tapIn("DIO Test");
        // Three seconds of clock let the DIO steps finish.
        idle(3000);
        assertEquals("testPass", result(dio));
    }

    @Test
    public void dioFailsUnwiredFromBoardList() {
        mApp.start(TestMainActivity.class, null, -1);
        // The unwired case goes through the model's board list instead of the launcher, which
        // covers the other route.
        mApp.tap("TP08A53-2GB-B");
        mApp.tap("Test Program");
        mApp.tap("Board Test");
        Activity dio = tapIn("DIO Test");
        idle(3000);
        assertEquals("testFail", result(dio));
    }

    @Test
    public void dioPausedAfterItsFirstStepPassesAfterResume() throws IOException {
        Files.createSymbolicLink(value(24), value(119));
        ActivityController<DIOTest> dio = Robolectric.buildActivity(DIOTest.class).setup();
        idle(2000);
        // Pausing after two seconds and then resuming must not stop the steps from finishing.
        dio.pause().resume();
        idle(3000);
        assertEquals("testPass", result(dio.get()));
    }

    @Test
    public void diPassesOnceItReadALowAndAHighLevel() throws IOException {
        for (int pin : new int[] {24, 23, 16, 15}) {
            // All four inputs start low.
            level(pin, "0");
        }
        Activity di = mApp.start(DITest.class, null, -1);
        idle(2000);
        // While only low levels have been read, the screen keeps waiting.
        assertFalse(di.isFinishing());
        // Raising pin 24 supplies the high level, which ends the screen with a pass within 1.5
        // seconds.
        level(24, "1");
        idle(1500);
        assertEquals("testPass", result(di));
    }

    @Test
    public void diStillSamplesAfterPauseAndResume() throws IOException {
        for (int pin : new int[] {24, 23, 16, 15}) {
            level(pin, "0");
        }
        ActivityController<DITest> di = Robolectric.buildActivity(DITest.class).setup();
        idle(600);
        // The screen is paused and resumed before the high level arrives, so sampling has to
        // resume.
        di.pause().resume();
        level(24, "1");
        idle(1500);
        assertEquals("testPass", result(di.get()));
    }

    @Test
    public void doDrivesItsPinsHighThenLowAndAsks() throws IOException {
        Activity screen = mApp.start(DOTest.class, null, -1);
        idle(6000);
        // After six seconds all four outputs are high, in the order 119, 117, 107, 18.
        assertEquals("1111", levels(119, 117, 107, 18));
        idle(6100);
        // After 6.1 seconds more they are low again and the question is up.
        assertEquals("0000", levels(119, 117, 107, 18));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        mApp.tap("Pass");
        assertEquals("testPass", result(screen));
    }

    /** A screen too short for all eight rows; paused while the write of pin 117 is queued. */
    @Test
    @Config(qualifiers = "h160dp")
    public void doPausedDrivesNoPinAndRunsToItsQuestionAfterResume() throws IOException {
        ActivityController<DOTest> screen = Robolectric.buildActivity(DOTest.class).setup();
        idle(2000);
        screen.pause();
        // During this second of pause, no output is driven.
        idle(1000);
        assertEquals("0000", levels(119, 117, 107, 18));
        screen.resume();
        // 12.1 seconds after resume is enough for the whole high-then-low sequence to reach its
        // question.
        idle(12100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ledStepsThroughItsThreeLedsAndAsks() {
        Activity screen = mApp.start(LEDTest.class, null, -1);
        idle(6000);
        // Progress 3 means all three LEDs have been stepped through.
        assertEquals(3, ((ProgressBar) screen.findViewById(R.id.progressBar1)).getProgress());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        mApp.tap("Pass");
        assertEquals("testPass", result(screen));
    }
}
