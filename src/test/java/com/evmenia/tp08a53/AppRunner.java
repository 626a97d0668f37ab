/*
 * Plays the part of the Android system for the app under Robolectric. It keeps its own back stack
 * of ActivityController objects with the request code each was started with, moves them through
 * their lifecycle and delivers onActivityResult from a finished activity to the one below. tap
 * looks for its target in the showing dialog, then the front activity's views and list rows, then
 * its options menu. settle then loops the main looper until no activity is finishing and no
 * component intent is waiting to start. Every instance is kept in OPEN so closeAll can end the
 * activities of the current test's application.
 */
package com.evmenia.tp08a53;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evmenia.test.FileLogUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, its host here, and does the host's part: it starts the launcher
 * activity (or -Dapp.activity=<class>), makes the taps of -Dapp.taps="tap;tap;..." in order (button
 * text, list row text, menu item title, dialog button text), starts what the app asks to start,
 * hands results back, and after each tap prints the activity in front, its title and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /**
     * Every runner made since the last closeAll, including those of earlier tests, which closeAll
     * recognises by their application.
     */
    private static final List<AppRunner> OPEN = new ArrayList<>();
    /**
     * Back stack, bottom first; the last element is the front activity.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Kept index for index with mStack: the request code each activity was started with, -1 when
     * no result is wanted.
     */
    private final List<Integer> mRequestCodes = new ArrayList<>();
    /**
     * The application current when this runner was made, compared by identity in closeAll.
     */
    private final Object mApplication = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        AppRunner app = new AppRunner();
        // Defaults to MainActivity when app.activity is not set.
        app.start(Class.forName(System.getProperty("app.activity", MainActivity.class.getName())), null, -1);
        System.out.println(app.describe());
        // Empty entries, as from an unset property or doubled semicolons, are skipped.
        for (String tap : System.getProperty("app.taps", "").split(";")) {
            if (!tap.isEmpty()) {
                System.out.println("> " + tap + (app.tap(tap) ? "" : " (not found)"));
                System.out.println(app.describe());
            }
        }
    }

    /** The device's settings point the MES server and the log share at this machine. */
    public AppRunner() {
        OPEN.add(this);
        for (String property : new String[] {"mes.server.ip", "smb.server.ip"}) {
            if (SystemProperties.get(property).isEmpty()) {
                SystemProperties.set(property, System.getProperty(property, "127.0.0.1"));
            }
        }
    }

    /**
     * As a new process of the app starts: drops the singletons that keep an earlier test's Context
     * and gives PreferenceFinder this test's application.
     */
    public static void resetAppStatics() {
        // These names must match the static fields of those classes, since they are set by
        // reflection.
        ReflectionHelpers.setStaticField(PreferenceFinder.class, "instance", null);
        ReflectionHelpers.setStaticField(TestClassUtility.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TestProgramTable.class, "instance", null);
        ReflectionHelpers.setStaticField(FileLogUtility.class, "mInstance", null);
        // Recreates PreferenceFinder's instance at once with this test's application, before any
        // screen asks for it.
        PreferenceFinder.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Ends the app as its process ends: destroys every activity still open, then waits for the
     * AsyncTasks they started (one at a time, as AsyncTask runs them) so the next test starts clean.
     */
    public static void closeAll() throws InterruptedException {
        for (AppRunner app : OPEN) {
            if (app.mApplication != RuntimeEnvironment.getApplication()) {
                continue; // left by an earlier test, whose app is gone
            }
            // Top of the stack first; only attached windows are paused and stopped, since an
            // activity that finished in onCreate was never started.
            for (int i = app.mStack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = app.mStack.get(i);
                if (controller.get().getWindow().getDecorView().isAttachedToWindow()) {
                    controller.pause().stop();
                }
                controller.destroy();
            }
            app.mStack.clear();
        }
        OPEN.clear();
        // Queues an empty task on AsyncTask's serial executor and waits for it; it runs only after
        // every task queued before it, so the wait ends when those are done, or after 60 s, whose
        // result is ignored.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(60, TimeUnit.SECONDS);
    }

    /** Starts an activity in front, then whatever the app starts from it. */
    public Activity start(Class<?> cls, Intent intent, int requestCode) {
        // Without an intent, one naming cls in the target context is made, as for a plain start.
        if (intent == null) {
            intent = new Intent(InstrumentationRegistry.getInstrumentation().getTargetContext(), cls);
        }
        if (!mStack.isEmpty()) {
            // The previous front activity is paused and stopped before the new one is created.
            mStack.get(mStack.size() - 1).pause().stop();
        }
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) cls, intent).create();
        // As on Android, an activity that finishes in onCreate is destroyed without onStart/onResume.
        if (!controller.get().isFinishing()) {
            // postCreate and visible attach the window, which the isAttachedToWindow checks in
            // finish and closeAll rely on.
            controller.start().postCreate(null).resume().visible();
        }
        // Added even when already finishing, so settle finds it and passes its result down.
        mStack.add(controller);
        mRequestCodes.add(requestCode);
        // Runs whatever the new activity posted or started, so the returned front can be a later
        // screen than cls.
        settle();
        return front();
    }

    public Activity front() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Runs the main looper, starts requested activities and closes finished ones. */
    public void settle() {
        boolean changed = true;
        // Repeats until a pass neither closes nor starts anything, since closing can deliver a
        // result that starts another activity and a started one can finish at once.
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            ShadowActivity.IntentForResult next =
                    mStack.isEmpty() ? null : shadowOf(front()).getNextStartedActivityForResult();
            // Scans from the top, so removing index i leaves the lower indexes valid.
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Activity activity = mStack.get(i).get();
                if (activity.isFinishing()) {
                    finish(i);
                    changed = true;
                }
            }
            // Only intents naming a component class are started; others are taken from the queue
            // and dropped here.
            if (next != null && next.intent.getComponent() != null) {
                try {
                    start(Class.forName(next.intent.getComponent().getClassName()), next.intent, next.requestCode);
                } catch (ClassNotFoundException e) {
                    // A class missing from the test classpath fails the test.
                    throw new IllegalStateException(e);
                }
                changed = true;
            }
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = mStack.remove(index);
        // Removed together with its controller so both lists stay aligned.
        int requestCode = mRequestCodes.remove(index);
        Activity activity = controller.get();
        if (activity.getWindow().getDecorView().isAttachedToWindow()) {
            controller.pause().stop();
        }
        controller.destroy();
        // True only when the finished activity was on top and one remains below; with three
        // activities, finishing index 2 leaves size 2, so back holds.
        boolean back = index == mStack.size() && !mStack.isEmpty();
        if (back) {
            mStack.get(index - 1).start(); // as a host does: the caller restarts, then gets the result
        }
        // Results go only to the activity just below, and only for a request code of 0 or more;
        // onActivityResult is protected, hence the reflective call.
        if (requestCode >= 0 && index > 0) {
            Activity parent = mStack.get(index - 1).get();
            ReflectionHelpers.callInstanceMethod(Activity.class, parent, "onActivityResult",
                    ClassParameter.from(int.class, requestCode),
                    ClassParameter.from(int.class, shadowOf(activity).getResultCode()),
                    ClassParameter.from(Intent.class, shadowOf(activity).getResultIntent()));
        }
        if (back) {
            // Resumed after the result arrives, the order in which Android does it.
            mStack.get(mStack.size() - 1).resume();
        }
    }

    /** Taps a dialog button, a view or a list row with this text, or a menu item with this title. */
    public boolean tap(String text) {
        boolean done = tapIn(text);
        // Settles even when nothing was found, so posted work still runs.
        settle();
        return done;
    }

    private boolean tapIn(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is tried first, because it covers the activity.
        if (dialog != null && dialog.isShowing() && click(dialog.getWindow().getDecorView(), text)) {
            return true;
        }
        Activity activity = front();
        if (activity == null) {
            return false;
        }
        if (click(activity.getWindow().getDecorView(), text)) {
            return true;
        }
        // When no view matches, the menu is built as the activity would build it and the first
        // enabled item with this exact title is selected.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (text.contentEquals(item.getTitle()) && item.isEnabled()) {
                activity.onOptionsItemSelected(item);
                return true;
            }
        }
        return false;
    }

    private static boolean click(View view, String text) {
        // A hidden view and everything under it are skipped.
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Rows are built afresh from the adapter only to read their texts; the first row
                // containing the text is clicked.
                if (texts(adapter.getView(i, null, list)).contains(text)) {
                    View row = list.getChildAt(i - list.getFirstVisiblePosition()); // the row on screen
                    // A row scrolled off screen has no child view, so a freshly built adapter view
                    // is passed instead.
                    return list.performItemClick(row != null ? row : adapter.getView(i, null, list), i, adapter.getItemId(i));
                }
            }
            return false;
        }
        // Matches the whole text exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent(); // as on the device, the tap goes to a clickable parent
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of the shown views and list rows under view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, "");
        return texts;
    }

    private static void collect(View view, List<String> texts, String prefix) {
        // Stops at any view that is not VISIBLE, so nothing under it is listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Every adapter row is built afresh and its texts carry the prefix "row: ", which
                // the tests match on.
                collect(adapter.getView(i, null, (ViewGroup) view), texts, "row: ");
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(prefix + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, prefix);
            }
        }
    }

    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity activity = front();
        if (activity == null) {
            return "(no activity in front)";
        }
        // Class simple name and quoted title first, then one indented line per text, then the
        // showing dialog's texts under "dialog:".
        out.append(activity.getClass().getSimpleName()).append(" \"").append(activity.getTitle()).append("\"\n");
        for (String text : texts(activity.getWindow().getDecorView())) {
            out.append("  ").append(text).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  dialog:\n");
            for (String text : texts(dialog.getWindow().getDecorView())) {
                out.append("    ").append(text).append('\n');
            }
        }
        return out.toString();
    }
}
