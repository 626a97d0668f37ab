/*
 * Robolectric tests of the burn-in screen: the hours dialog and menu, item selection, a run of the
 * USB Disk item that repeats until its hour is up, the log file such a run writes, a log folder
 * that can't be created, and the item list of a model without Wi-Fi or Bluetooth.
 */
package com.evmenia.burnin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evmenia.tp08a53.AppRunner;
import com.evmenia.tp08a53.PreferenceFinder;
import com.evmenia.tp08a53.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BurnInActivityTest {

    @After
    public void tearDown() throws InterruptedException {
        AppRunner.closeAll();
    }

    @Test
    public void hoursMenuAndRunsThatStopWhenTheirHoursAreUpOrOnStop() throws Exception {
        BurnInScreen s = new BurnInScreen("TP08A53-2GB-B");
        BurnInActivity a = s.activity;
        // The title is "V1.0-" followed by the model.
        assertEquals("V1.0-TP08A53-2GB-B", a.getTitle().toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText hours = dialog.findViewById(R.id.test_counter);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        List<Boolean> enabled = new ArrayList<>();
        // An empty field and "0" must disable OK; "99" and "1" enable it.
        for (String text : new String[] {"", "0", "99", "1"}) {
            hours.setText(text);
            enabled.add(ok.isEnabled());
        }
        assertEquals(Arrays.asList(false, false, true, true), enabled);
        s.app.tap("OK");
        // The confirmed hours are saved in the preferences.
        assertEquals("1", PreferenceFinder.getPrefsTestConfigValue());

        s.app.tap("Start");
        assertEquals("Please choose at least one test.", ShadowToast.getTextOfLatestToast());
        ListView list = a.findViewById(R.id.test_select_listview);
        s.app.tap("Select All");
        // This model lists 7 items.
        assertEquals(7, list.getCheckedItemCount());
        s.app.tap("Unselect All");
        assertEquals(0, list.getCheckedItemCount());
        // Ticks the only item of this run.
        s.app.tap("USB Disk"); // no folder is granted, so it fails at once

        s.start();
        BurnInScreen.await(() -> s.item("USB Disk").getTotalRuns() == 1);
        // Joins the button, round counter and timer texts into one string while the first round is
        // shown.
        assertEquals("[Stop][1][Time:00:00:00]",
                s.text(R.id.start_and_stop_test) + s.text(R.id.test_counter) + s.text(R.id.test_timer));
        assertEquals(Arrays.asList("row: USB Disk", "row: Tested", "row: Test FAIL-(0/1)"), s.rows());
        Menu menu = ReflectionHelpers.getField(a, "mActionMenu");
        // All three menu items are disabled while a run is going.
        assertEquals("[false, false, false]", Arrays.toString(new boolean[] {menu.getItem(0).isEnabled(),
                menu.getItem(1).isEnabled(), menu.getItem(2).isEnabled()}));
        BurnInScreen.await(() -> s.item("USB Disk").getTotalRuns() == 2);
        // Moves the clock 1 h 2 s on, past the run's one hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1).plusSeconds(2));
        s.awaitEnd();
        int rounds = a.getMyTestManager().getRunCounter(); // 2, or 3 on a slow machine
        assertEquals("[Close][" + rounds + "][Time:01:00:01]",
                s.text(R.id.start_and_stop_test) + s.text(R.id.test_counter) + s.text(R.id.test_timer));
        assertEquals(Arrays.asList("row: USB Disk", "row: Result : FAIL", "row: Test FAIL-(0/" + rounds + ")"),
                s.rows());
        File[] logs = new File(Environment.getExternalStorageDirectory(), "Log").listFiles();
        // A run past a minute leaves exactly one log file, holding the second round and the item's
        // reason.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("***** Run#: 2 *****") && log.contains("Drive not present"));

        s.app.tap("Close");
        // Close shows the list again and enables the menu.
        assertTrue(BurnInScreen.shown(list) && menu.getItem(0).isEnabled());
        assertEquals(Arrays.asList("row: USB Disk", "row: Result : FAIL", "row: Test FAIL-(0/1)"),
                s.run("USB Disk"));
        assertEquals("a run under a minute leaves no log", 1,
                new File(Environment.getExternalStorageDirectory(), "Log").listFiles().length);
        s.app.tap("Close");
        s.app.tap("Edit Hours");
        AlertDialog edit = null; // the last dialog with an hours field (the ended runs' uploads show theirs too)
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Keeps overwriting, so the last dialog with an hours field wins.
            edit = shown.findViewById(R.id.test_counter) != null ? (AlertDialog) shown : edit;
        }
        // Edit Hours must open a new dialog that shows the saved hours.
        assertTrue(edit != dialog && edit.isShowing());
        assertEquals("1", ((EditText) edit.findViewById(R.id.test_counter)).getText().toString());
    }

    @Test
    public void aLogFolderThatCannotBeMadeCrashesNothing() throws Exception {
        File notAFolder = File.createTempFile("storage", null);
        notAFolder.deleteOnExit();
        // The storage directory lies under a plain file, so the Log folder can never be made.
        ShadowEnvironment.setExternalStorageDirectory(notAFolder.toPath().resolve("sdcard"));
        // Writing a log there must not throw.
        new FileLogRecord("error.log").writeFileLog("error");

        BurnInScreen s = new BurnInScreen("TP08A53-2GB-B");
        s.app.tap("OK");
        s.app.tap("USB Disk");
        s.start();
        // The manager's run thread; any exception it does not catch is collected below.
        Thread run = ReflectionHelpers.getField(s.activity.getMyTestManager(), "mTestThread");
        List<Throwable> thrown = new ArrayList<>();
        run.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        assertEquals(Arrays.asList("row: USB Disk", "row: Result : FAIL", "row: Test FAIL-(0/1)"), s.finish("USB Disk"));
        assertEquals("a run under a minute, without a log file", new ArrayList<>(), thrown);
    }

    @Test
    public void model1ListsNoWifiOrBluetoothItem() {
        BurnInScreen s = new BurnInScreen("TP08A53-2GB-NW-B");
        assertEquals("V1.0-TP08A53-2GB-NW-B", s.activity.getTitle().toString());
        // This model's list leaves out both the Wi-Fi and the Bluetooth items, five rows in all.
        assertEquals(Arrays.asList("row: Media", "row: Internal Storage", "row: USB Disk", "row: R485 Port Test",
                "row: DIO"), AppRunner.texts(s.activity.findViewById(R.id.test_select_listview)));
    }
}
