/*
 * Drives a whole factory run from the launcher and checks the order of the screens it opens and
 * the results it stores. runFactory is shared with TestResultActivityTest, which passes its own
 * answers. It loops over whichever screen is in front: a test screen is answered by reflection,
 * and a helper screen gets its Pass button. It stops at the result screen or after 40 steps. Each
 * test resets the app statics in setUp and closes every screen in tearDown, so one run does not
 * meet another's screens.
 */
package com.evmenia.tp08a53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evmenia.test.TestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FactoryRunTest {

    @After
    public void tearDown() throws InterruptedException {
        AppRunner.closeAll();
    }

    @Before
    public void setUp() {
        AppRunner.resetAppStatics();
    }

    /**
     * From the launcher, Test then the Factory row; each test screen in front is answered with the
     * answer (onOK, onCancel or onNone, as its Pass/Fail buttons do) given for its name, else onOK.
     * Returns the "com.cyvator.test.ID" of each screen seen in front, checked against its position.
     */
    static List<Integer> runFactory(AppRunner app, Map<String, String> answers) {
        app.start(MainActivity.class, null, -1);
        app.tap("Test");
        app.tap("Factory");
        // The item list is read once, after the Factory row has opened the first screen; each
        // screen's ID extra indexes into it, so the class check below relies on the list staying
        // the same for the whole run.
        List<TestProgramObject> items = TestClassUtility.getInstance(app.front()).getObjectLists();
        List<Integer> ids = new ArrayList<>();
        // The 40-step cap ends a run that never reaches the result screen, so the caller's asserts
        // fail instead of the loop spinning; a missing ID extra gives -1, and items.get then
        // throws.
        for (int step = 0; step < 40 && !(app.front() instanceof TestResultActivity); step++) {
            Activity screen = app.front();
            if (screen instanceof TestActivity) {
                int id = screen.getIntent().getIntExtra(Constants.TEST_PACKAGE_ID, -1);
                assertEquals(items.get(id).getTestClass(), screen.getClass());
                ids.add(id);
                String answer = answers.get(items.get(id).getName());
                ReflectionHelpers.callInstanceMethod(TestActivity.class, screen,
                        answer == null ? "onOK" : answer);
                app.settle();
            } else if (!app.tap("Pass")) { // a helper screen started for a result
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                app.settle();
            }
        }
        return ids;
    }

    @Test
    public void factoryRowRunsEachItemWithItsIdThenOpensTheResult() {
        AppRunner app = new AppRunner();
        List<Integer> ids = runFactory(app, new HashMap<String, String>());
        assertTrue(app.front() instanceof TestResultActivity);
        assertEquals(Integer.valueOf(1), ids.get(0)); // Touch Panel follows Factory
        // IDs must strictly increase, so no item runs twice and the run only moves forward through
        // the list.
        for (int i = 1; i < ids.size(); i++) {
            assertTrue(ids.get(i) > ids.get(i - 1));
        }
        for (TestProgramObject item : TestClassUtility.getInstance(app.front()).getObjectLists()) {
            // Factory finishes in onCreate, so it never starts and stores nothing
            assertTrue(item.getName(), item.getName().equals("Factory")
                    || PreferenceFinder.getPrefsTestResultValue(item.getName()) >= 0);
        }
    }
}
