/*
 * Drives the burn-in screen the way a user reaches it and reads its state back, by reflection and
 * from the status list's texts. The constructor opens the screen. start taps Start and keeps the
 * manager's test thread in mRun, which awaitEnd joins. So awaitEnd, and finish through it, must
 * follow a start on the same object, or mRun is still null. run and finish wait with await until
 * every named row reports STATUS_TESTED, then tap Stop, wait for the thread and return the rows.
 */
package com.evmenia.burnin.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.evmenia.burnin.TestItem;
import com.evmenia.tp08a53.AppRunner;
import com.evmenia.tp08a53.R;
import com.evmenia.tp08a53.TestMainActivity;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The burn-in screen opened as a user opens it: TestMainActivity, a model, then Burn In. */
public class BurnInScreen {
    public final AppRunner app = new AppRunner();
    public final BurnInActivity activity;
    private Thread mRun;

    public BurnInScreen(String model) {
        // Static app state is cleared before the launch, so the screen does not start from what an
        // earlier test left behind.
        AppRunner.resetAppStatics();
        app.start(TestMainActivity.class, null, -1);
        app.tap(model);
        app.tap("Burn In");
        // The screen in front after the two taps must be a BurnInActivity; any other activity
        // makes this cast throw.
        activity = (BurnInActivity) app.front();
    }

    /** The item of the row with this name. */
    public TestItem item(String name) {
        // The row list is read from the activity's private field, so renaming that field breaks
        // every lookup here.
        List<TestObject> rows = ReflectionHelpers.getField(activity, "mTestTableLists");
        for (TestObject row : rows) {
            if (row.getTestName().equals(name)) {
                return row.getTestItem();
            }
        }
        throw new AssertionError("no row " + name);
    }

    public void start() {
        app.tap("Start");
        // The thread is read right after the tap, so it must already exist when the Start tap
        // returns.
        mRun = ReflectionHelpers.getField(activity.getMyTestManager(), "mTestThread");
    }

    /** Waits for the run's thread to end, then lets the screen show its end. */
    public void awaitEnd() throws InterruptedException {
        // The join is capped at 30 seconds; the check below then fails the test instead of hanging
        // on a run that never stops.
        mRun.join(30000);
        assertTrue("the run ended", !mRun.isAlive());
        app.settle();
    }

    /** Starts a run, waits until each item has tested once, stops it and returns the status rows. */
    public List<String> run(String... items) throws InterruptedException {
        start();
        return finish(items);
    }

    /** Waits until each item has tested once, stops the run and returns the status rows. */
    public List<String> finish(String... items) throws InterruptedException {
        for (String name : items) {
            // Items are awaited in turn, and each wait has await's own time limit.
            await(() -> item(name).getTestStatus() == TestItem.TestStatus.STATUS_TESTED);
        }
        app.tap("Stop");
        awaitEnd();
        return rows();
    }

    public List<String> rows() {
        return AppRunner.texts(activity.findViewById(R.id.test_state_listview));
    }

    public String text(int id) {
        return AppRunner.texts(activity.findViewById(id)).toString();
    }

    /** Polls for a bounded time while the main looper runs what is due, without moving its clock. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 polls 20 ms apart, about 30 seconds of real time. idle runs only tasks
        // already due, so posts delayed on the paused clock stay queued.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    public static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
