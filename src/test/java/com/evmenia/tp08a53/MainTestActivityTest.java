/*
 * Checks the test list screens reached from the model choice: which rows a board list shows, how a
 * test's answer turns its row's circle, and how a folder narrows a list. touchPanel opens the
 * Touch Panel test and touches its screen so the answer buttons appear, then taps the given
 * answer; the list's circle then follows the latest answer. The RS485 check needs a real serial
 * device, which socat makes on the host, so that test needs socat installed.
 */
package com.evmenia.tp08a53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.evmenia.test.RS485Test;
import com.evmenia.test.TouchTest;
import com.evmenia.test.WifiTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainTestActivityTest {

    @Before
    public void setUp() {
        AppRunner.resetAppStatics();
    }

    /** Opens Touch Panel, touches its screen and answers its dialog. */
    private static void touchPanel(AppRunner app, String answer) {
        app.tap("Touch Panel");
        Activity touch = app.front();
        assertTrue(touch instanceof TouchTest);
        // A single ACTION_DOWN at (5, 5) on the content's first child is enough for the answer
        // button that the tap below asserts.
        long now = SystemClock.uptimeMillis();
        ((ViewGroup) touch.findViewById(android.R.id.content)).getChildAt(0)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        app.settle();
        assertTrue(app.tap(answer));
    }

    @Test
    public void boardListOfModel1SortedAndTappedTestsTurnTheirCircle() throws Exception {
        AppRunner app = new AppRunner();
        app.start(TestMainActivity.class, null, -1);
        app.tap("TP08A53-2GB-NW-B");
        app.tap("Test Program");
        app.tap("Board Test");
        Activity list = app.front();
        assertEquals("Board Test-TP08A53-2GB-NW-B", list.getTitle().toString().trim());
        // Rows are sorted by label, which is why Factory sits between DIO Test and LAN Test.
        assertEquals(Arrays.asList("row: Backlight", "row: DIO Test", "row: Factory", "row: LAN Test",
                "row: RGB", "row: RS485 Test", "row: Sensor Test", "row: Speaker and MIC",
                "row: System Info", "row: Touch Panel", "row: USB Disk Test"),
                AppRunner.texts(list.findViewById(R.id.main_test_view)));
        assertEquals(R.drawable.circle_normal, MainActivityTest.icon(list, "Touch Panel"));

        touchPanel(app, "Pass");
        // Answering returns to the same list instance, whose circle then changes without the list
        // reopening.
        assertEquals(list, app.front());
        assertEquals(R.drawable.circle_pass, MainActivityTest.icon(list, "Touch Panel"));
        // A later Fail replaces the Pass, so only the latest answer counts.
        touchPanel(app, "Fail");
        assertEquals(R.drawable.circle_fail, MainActivityTest.icon(list, "Touch Panel"));

        // RS485 Test answers testNone from its Cancel button; it needs its port open for that.
        Process plug = new ProcessBuilder("socat", "PTY,link=/dev/ttyS4,raw,echo=0", "SYSTEM:cat").start();
        try {
            // Polls up to 100 times 50 ms, so about 5 s, because socat creates the link after the
            // process has started.
            for (int i = 0; i < 100 && !new File("/dev/ttyS4").exists(); i++) {
                Thread.sleep(50);
            }
            app.tap("RS485 Test");
            assertTrue(app.front() instanceof RS485Test);
            assertTrue(app.tap("Cancel"));
        } finally {
            // Ends socat and waits for it, so it does not outlive the test.
            plug.destroy();
            plug.waitFor();
        }
        assertEquals(list, app.front());
        // Cancel leaves the RS485 circle normal and does not touch Touch Panel's stored Fail.
        assertEquals(R.drawable.circle_normal, MainActivityTest.icon(list, "RS485 Test"));
        assertEquals(R.drawable.circle_fail, MainActivityTest.icon(list, "Touch Panel"));
    }

    /** A folder "Wifi" beside the tests "Wifi Test" and "Wifi Country Test", whose labels start with its name. */
    @Test
    public void aFolderListsOnlyTheTestsUnderIt() {
        AppRunner app = new AppRunner();
        Activity list = app.start(MainTestActivity.class, null, -1);
        // Adding a program under "Wifi/Scan" to the shared list makes a "Wifi" folder; the second
        // screen, opened with an empty path, shows that folder at the top level.
        TestClassUtility.getInstance(list).getObjectLists().add(new TestProgramObject("Wifi/Scan", "Wifi Scan", WifiTest.class));
        app.start(MainTestActivity.class, new Intent(list, MainTestActivity.class).putExtra(Constants.TEST_PACKAGE_PATH, ""), -1);
        assertTrue(app.tap("Wifi"));
        // Inside the folder only the part after the slash shows, and Wifi Test and Wifi Country
        // Test, whose labels only begin with "Wifi", are left out.
        assertEquals(Arrays.asList("row: Scan"), AppRunner.texts(app.front().findViewById(R.id.main_test_view)));
    }
}
