/*
 * Tests the backlight, RGB and touch panel screens reached from the launcher list. swipe feeds a
 * finger drag straight into the decor view, then idles a second so the pager settles. asked
 * reports whether the latest dialog is showing, which is how each screen asks for Pass or Fail.
 * Each test ends by tapping an answer and checking both the action handed back and the result
 * stored under the test's name.
 */
package com.evmenia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evmenia.tp08a53.AppRunner;
import com.evmenia.tp08a53.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisplayScreensTest {
    private final AppRunner app = new AppRunner();

    @Before
    public void setUp() {
        Screens.reset();
    }

    private static float brightness(Activity screen) {
        return screen.getWindow().getAttributes().screenBrightness;
    }

    private boolean asked() {
        // The latest dialog may be one already dismissed, so it must also be showing.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** A horizontal drag from x0 to x1 at mid height, as a finger gives it. */
    private void swipe(Activity screen, float x0, float x1) {
        View root = screen.getWindow().getDecorView();
        float y = root.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five evenly spaced moves; from 300 to 20 they land at 244, 188, 132, 76 and 20.
            float x = x0 + (x1 - x0) * i / 5;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The lift comes 10 ms after the last move, at t + 110.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y, 0));
        // One second lets the pager's scroll and any posted work finish before the caller checks
        // the page.
        Screens.idle(app, 1000);
    }

    @Test
    public void backlightStepsUpFromTenPercentThenAsks() {
        Activity screen = Screens.fromList(app, "Backlight");
        // Brightness starts at 0.10 and rises 0.35 each second, with the last step capped at 1.0.
        assertEquals(0.10f, brightness(screen), 0.001f);
        Screens.idle(app, 1000);
        assertEquals(0.45f, brightness(screen), 0.001f);
        Screens.idle(app, 1000);
        assertEquals(0.80f, brightness(screen), 0.001f);
        // No question appears before full brightness is reached.
        assertTrue(!asked());
        Screens.idle(app, 1000);
        assertEquals(1.0f, brightness(screen), 0.001f);
        app.tap("Pass");
        assertEquals("testPass", Screens.answer(screen));
        assertEquals(TestResult.TEST_RESULT_PASS.ordinal(), Screens.stored("Backlight"));
    }

    @Test
    public void rgbAsksOnASwipeOnTheLastPageOnly() {
        Activity screen = Screens.fromList(app, "RGB");
        DisplayViewPager pager = screen.findViewById(R.id.pager);
        // On the first page, back only shows the display_slide_end toast and does not leave the
        // screen.
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.display_slide_end), ShadowToast.getTextOfLatestToast());
        // Four leftward swipes move through pages 1 to 4, so the pager has five pages.
        for (int page = 1; page < 5; page++) {
            swipe(screen, 300, 20);
            assertEquals(page, pager.getCurrentItem());
        }
        assertTrue(!asked());
        // A rightward swipe on the last page keeps page 4 and brings up the question.
        swipe(screen, 20, 300);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(asked());
        screen.onBackPressed();
        // Once the question is up, back shows backKeyDisabled and gives no answer.
        assertEquals(screen.getString(R.string.backKeyDisabled), ShadowToast.getTextOfLatestToast());
        assertNull(Screens.answer(screen));
        app.tap("Fail");
        assertEquals("testFail", Screens.answer(screen));
        assertEquals(TestResult.TEST_RESULT_FAIL.ordinal(), Screens.stored("RGB"));
    }

    @Test
    public void touchPanelAsksOnATouch() {
        Activity screen = Screens.fromList(app, "Touch Panel");
        assertTrue(!asked());
        View root = screen.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // settle lets the touch's posted work show the dialog; no clock advance is needed.
        app.settle();
        assertTrue(asked());
        app.tap("Pass");
        assertEquals("testPass", Screens.answer(screen));
        assertEquals(TestResult.TEST_RESULT_PASS.ordinal(), Screens.stored("Touch Panel"));
    }
}
