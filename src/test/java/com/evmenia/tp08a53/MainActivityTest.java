/*
 * Checks the launcher: its title and buttons, what launching it clears, and where Clean Serial No,
 * Test and MES lead. icon() is shared with the other list tests. It reads a row's "icon" value
 * from the adapter data behind main_test_view. Tests can then compare which circle drawable a row
 * shows without inspecting any image.
 */
package com.evmenia.tp08a53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The circle a list row (MainTestActivity or TestResultActivity) shows for this title. */
    static int icon(Activity screen, String title) {
        ListView list = (ListView) screen.findViewById(R.id.main_test_view);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is a map with "title" and "icon" keys; a title that matches no row throws
            // an AssertionError naming it, which fails the calling test.
            Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
            if (title.equals(row.get("title"))) {
                return (Integer) row.get("icon");
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Before
    public void setUp() {
        AppRunner.resetAppStatics();
    }

    @Test
    public void launcherShowsVersionAndItsTwoButtons() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("V1.0", activity.getTitle().toString());
        assertEquals("MES", ((Button) activity.findViewById(R.id.mes_button)).getText().toString());
        assertEquals("Test", ((Button) activity.findViewById(R.id.test_button)).getText().toString());
    }

    @Test
    public void launchClearsSessionMenuCleansSerialTestAndMesOpenTheirScreens() {
        // Values a previous session could leave behind; launching must reset each of them.
        PreferenceFinder.storagePrefsLogPathValue("AT-2");
        PreferenceFinder.storagePrefsTestResult("Touch Panel", 1);
        PreferenceFinder.storagePrefsDeviceSerialNo("SN1");
        PreferenceFinder.storagePrefsAutoRunMES(true);
        AppRunner app = new AppRunner();
        app.start(MainActivity.class, null, -1);
        // Launching blanks the station and the serial, sets Touch Panel back to -1 (no result) and
        // turns auto-run MES off.
        assertEquals("", PreferenceFinder.getPrefsLogPathValue());
        assertEquals(-1, PreferenceFinder.getPrefsTestResultValue("Touch Panel"));
        assertEquals("", PreferenceFinder.getPrefsDeviceSerialNoValue());
        assertFalse(PreferenceFinder.getPrefsAutoRunMESValue());

        app.tap("Clean Serial No"); // disabled while no serial is stored
        // No toast proves the tap did nothing, since a clean with a stored serial shows one.
        assertEquals(0, ShadowToast.shownToastCount());
        PreferenceFinder.storagePrefsDeviceSerialNo("SN1");
        app.tap("Clean Serial No");
        assertEquals("", PreferenceFinder.getPrefsDeviceSerialNoValue());
        assertEquals("Clean Device Serial Number.", ShadowToast.getTextOfLatestToast());

        app.tap("Test");
        Activity list = app.front();
        assertTrue(list instanceof MainTestActivity);
        assertEquals("System Test", list.getTitle().toString().trim());
        List<String> rows = AppRunner.texts(list.findViewById(R.id.main_test_view));
        // Every System Test program must have a row, and the size check below rules out extra
        // rows.
        for (TestProgramTable.SystemTestProgram test : TestProgramTable.SystemTestProgram.values()) {
            assertTrue(rows.contains("row: " + test.getLabel()));
        }
        assertEquals(TestProgramTable.SystemTestProgram.values().length, rows.size());

        // MES: only its start is checked, since the MES screen connects to the factory's server.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        launcher.findViewById(R.id.mes_button).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MESMainActivity.class.getName(), next.getComponent().getClassName());
        // Tapping MES turns auto-run on and finishes the launcher, so the launcher is not left
        // under the MES screen.
        assertTrue(PreferenceFinder.getPrefsAutoRunMESValue());
        assertTrue(launcher.isFinishing());
    }
}
