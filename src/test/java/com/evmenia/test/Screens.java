/*
 * Shared helpers for the test screens. reset must run first in each test. It clears app statics
 * and the CREATED list, and it registers a lifecycle callback that appends every activity reaching
 * Stage.CREATED, which created then searches. fromList opens a row from the launcher's test list.
 * idle advances the clock and settles, answer reads a finished screen's result action, and stored
 * reads the saved result.
 */
package com.evmenia.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evmenia.tp08a53.AppRunner;
import com.evmenia.tp08a53.MainActivity;
import com.evmenia.tp08a53.PreferenceFinder;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts test screens as the app does and reads what they stored and answered. */
final class Screens {
    /**
     * The list is static, so it outlives a test until reset clears it.
     */
    private static final List<Activity> CREATED = new ArrayList<>();

    private Screens() {
    }

    /** Drops the app singletons that keep an earlier test's Context. */
    static void reset() {
        AppRunner.resetAppStatics();
        CREATED.clear();
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback((activity, stage) -> {
            if (stage == Stage.CREATED) {
                CREATED.add(activity);
            }
        });
    }

    /** Launcher, Test, then the row: the screen in front, started for a result by the list. */
    static Activity fromList(AppRunner app, String row) {
        app.start(MainActivity.class, null, -1);
        app.tap("Test");
        app.tap(row);
        return app.front();
    }

    /** The last activity of this class the host created in this test, e.g. the screen that started the one in front. */
    static <T extends Activity> T created(Class<T> cls) {
        // Searching from the end returns the most recently created match.
        for (int i = CREATED.size() - 1; i >= 0; i--) {
            if (cls.isInstance(CREATED.get(i))) {
                return cls.cast(CREATED.get(i));
            }
        }
        return null;
    }

    /** Advances the clock, letting posted work and media callbacks run. */
    static void idle(AppRunner app, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        app.settle();
    }

    /** The action the screen answered with once it finished, or null while it runs. */
    static String answer(Activity screen) {
        Intent data = shadowOf(screen).getResultIntent();
        // Null while the screen runs, and also for a finished screen that set no result intent.
        return screen.isFinishing() && data != null ? data.getAction() : null;
    }

    /** The result the list stored for this test name (TestResult ordinal, -1 when none). */
    static int stored(String name) {
        return PreferenceFinder.getPrefsTestResultValue(name);
    }
}
