/*
 * Checks the MES path from the launcher against a MesPeer that answers as the server with a set
 * reply. Each test taps MES, the peer records what the app sends, and the test checks the screen
 * that follows: the test list for an OK, an error dialog for an NG. Two more tests cover backing
 * out while the background task still waits for Wi-Fi, and the connect dialog's create and cancel
 * messages sent through MessageHandler. setUp gives the device a fixed serial, which both the
 * request and the reply carry.
 */
package com.evmenia.tp08a53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemProperties;

import com.evmenia.mes.MesPeer;
import com.evmenia.mes.MessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MESMainActivityTest {
    /**
     * Rows the -B model must show and the -NW-B model must not.
     */
    private static final List<String> WIRELESS =
            Arrays.asList("row: Wifi Test", "row: Bluetooth Test", "row: Wifi Country Test");

    @After
    public void tearDown() throws InterruptedException {
        AppRunner.closeAll();
    }

    @Before
    public void setUp() {
        AppRunner.resetAppStatics();
        // The serial request asserted in listFor must carry exactly this value.
        SystemProperties.set("ro.serialno", "SN0001");
    }

    /** Opens MES with the server giving this reply and returns the test list it opens. */
    private static Activity listFor(String reply) throws Exception {
        // try-with-resources closes the peer both when the list is returned and when an assert
        // throws.
        try (MesPeer mes = new MesPeer(reply)) {
            AppRunner app = new AppRunner();
            app.start(MainActivity.class, null, -1);
            app.tap("MES");
            // The first message must be the serial request: 09, a comma, then the serial set in
            // setUp.
            assertEquals("09,SN0001", mes.received(15000));
            // The list opens only after the reply has arrived in the background, so it is polled
            // for instead of checked at once.
            Until.met(app, () -> app.front() instanceof MainTestActivity, "the test list");
            return app.front();
        }
    }

    @Test
    public void okAtStationAt2OpensTheListOfTheModelMesNamesAndStoresSerialAndStation() throws Exception {
        PreferenceFinder.storagePrefsModelNameValue(Constants.TP08A53_2GB_NW_B); // picked by hand before
        // The title comes from the reply's fourth and fifth fields, not from the model picked by
        // hand just before; the fifth field also ends up as the stored log path.
        Activity list = listFor("OK,SN0001,WO42,TP08A53-2GB-B,AT-2");
        assertEquals("System Test-TP08A53-2GB-B AT-2", list.getTitle().toString());
        List<String> rows = AppRunner.texts(list.findViewById(R.id.main_test_view));
        assertTrue(rows.toString(), rows.containsAll(WIRELESS));
        assertEquals("SN0001", PreferenceFinder.getPrefsDeviceSerialNoValue());
        assertEquals("AT-2", PreferenceFinder.getPrefsLogPathValue());
        // Closes the first list before the second reply is tried.
        AppRunner.closeAll();

        list = listFor("OK,SN0001,WO42,TP08A53-2GB-NW-B,AT-2");
        assertEquals("System Test-TP08A53-2GB-NW-B AT-2", list.getTitle().toString());
        rows = AppRunner.texts(list.findViewById(R.id.main_test_view));
        // With the -NW-B name the list has LAN Test and none of the wireless rows.
        assertTrue(rows.toString(), Collections.disjoint(rows, WIRELESS) && rows.contains("row: LAN Test"));
    }

    @Test
    public void ngShowsTheErrorAndClosesTheScreen() throws Exception {
        String reply = "NG,SN0001,WO42,TP08A53-2GB-B,AT-2";
        try (MesPeer mes = new MesPeer(reply)) {
            AppRunner app = new AppRunner();
            app.start(MainActivity.class, null, -1);
            app.tap("MES");
            // The dialog is found by the raw reply text it shows, which the title "Error" sits
            // beside.
            Until.met(app, () -> Until.dialogWith(reply) != null, "the error dialog");
            AlertDialog error = (AlertDialog) Until.dialogWith(reply);
            assertTrue(app.front() instanceof MESMainActivity);
            assertTrue(AppRunner.texts(error.getWindow().getDecorView()).contains("Error"));
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.settle();
            // OK on the error dialog finishes the MES screen.
            assertFalse(app.front() instanceof MESMainActivity);
        }
    }

    @Test
    public void leavingWhileItWaitsForWifiEndsTheTaskWithoutAConnection() throws Exception {
        try (MesPeer mes = new MesPeer("OK,SN0001,WO42,TP08A53-2GB-B,AT-2")) {
            AppRunner app = new AppRunner();
            app.start(MainActivity.class, null, -1);
            app.tap("MES");
            Thread.sleep(1000); // the task waits 3 s before it looks at Wi-Fi
            // Backing out within that wait must cancel the task before it reaches the connection.
            app.front().onBackPressed();
            app.settle();
            CountDownLatch ended = new CountDownLatch(1);
            // The serial executor runs its tasks one after another, so this marker runs only after
            // the tasks queued ahead of it end; the latch gives that 10 s.
            AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
            assertTrue("the task connected after it was cancelled", ended.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aConnectDialogShownRightAfterACancelStillCloses() throws Exception {
        AppRunner app = new AppRunner();
        app.start(MainActivity.class, null, -1);
        // on the main looper, as a HandlerThread's dialogs cannot show here
        MessageHandler handler = new MessageHandler(app.front(), Looper.getMainLooper());
        handler.sendEmptyMessage(MessageHandler.HANDLER_CREATE_CONNECT_DIALOG);
        app.settle();
        // getLatestDialog returns the dialog shown last, so it picks out the one each create
        // message made.
        Dialog first = ShadowDialog.getLatestDialog();
        // as a retry does: the old connection's dialog is cancelled and the new one's shown at once
        handler.sendEmptyMessage(MessageHandler.HANDLER_DISSMIS_CONNECT_DIALOG);
        handler.sendEmptyMessage(MessageHandler.HANDLER_CREATE_CONNECT_DIALOG);
        app.settle();
        Dialog second = ShadowDialog.getLatestDialog();
        // The new dialog must be showing and the cancelled one closed, so a cancel sent right
        // before a create hits only the old dialog.
        assertTrue(second != first && second.isShowing() && !first.isShowing());
        // A second cancel must close the new dialog too.
        handler.sendEmptyMessage(MessageHandler.HANDLER_DISSMIS_CONNECT_DIALOG);
        app.settle();
        assertFalse(second.isShowing());
    }
}
