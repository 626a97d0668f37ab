/*
 * Walks the model-choice screen. Picking a model stores its index and adds the model name to the
 * title, and back returns one level. Test Program then leads to the System Test list or to the
 * Burn In screen.
 */
package com.evmenia.tp08a53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evmenia.burnin.manager.BurnInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestMainActivityTest {

    @Before
    public void setUp() {
        AppRunner.resetAppStatics();
    }

    private static void back(AppRunner app) {
        app.front().onBackPressed();
        app.settle();
    }

    @Test
    public void modelThenTestProgramThenSystemTestOpensItsList() {
        AppRunner app = new AppRunner();
        Activity entry = app.start(TestMainActivity.class, null, -1);
        assertEquals("V1.0", entry.getTitle().toString());
        app.tap("TP08A53-2GB-NW-B");
        // The -NW-B model is stored as 1 and the -B model as 0.
        assertEquals(1, PreferenceFinder.getPrefsModelNameValue());
        assertEquals("V1.0-TP08A53-2GB-NW-B", entry.getTitle().toString());
        // Back undoes the model pick, and the title drops the model name.
        back(app);
        assertEquals("V1.0", entry.getTitle().toString());
        assertTrue(app.tap("TP08A53-2GB-B"));
        assertEquals(0, PreferenceFinder.getPrefsModelNameValue());
        assertEquals("V1.0-TP08A53-2GB-B", entry.getTitle().toString());
        app.tap("Test Program");
        // Back out of Test Program; it must still be tappable afterwards.
        back(app);
        assertTrue(app.tap("Test Program"));
        app.tap("System Test");
        Activity list = app.front();
        assertTrue(list instanceof MainTestActivity);
        assertEquals("System Test-TP08A53-2GB-B", list.getTitle().toString().trim());

        // Each path starts from a fresh runner on a new entry screen.
        app = new AppRunner();
        app.start(TestMainActivity.class, null, -1);
        app.tap("TP08A53-2GB-B");
        app.tap("Burn In");
        assertTrue(app.front() instanceof BurnInActivity);

        app = new AppRunner();
        app.start(TestMainActivity.class, null, -1);
        back(app); // the model choice is the first view: back leaves
        // With nothing left open, front() gives null.
        assertNull(app.front());
    }
}
