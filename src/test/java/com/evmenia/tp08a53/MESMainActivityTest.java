package com.evmenia.tp08a53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemProperties;

import com.evmenia.mes.MesPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MESMainActivityTest {

    @After
    public void tearDown() throws InterruptedException {
        AppRunner.closeAll();
    }

    @Before
    public void setUp() {
        AppRunner.resetAppStatics();
        SystemProperties.set("ro.serialno", "SN0001");
    }

    @Test
    public void okAtStationAt2OpensSystemTestAndStoresSerialAndStation() throws Exception {
        try (MesPeer mes = new MesPeer("OK,SN0001,WO42,TP08A53-2GB-B,AT-2")) {
            AppRunner app = new AppRunner();
            app.start(MainActivity.class, null, -1);
            app.tap("MES");
            assertEquals("09,SN0001", mes.received(15000));
            Until.met(app, () -> app.front() instanceof MainTestActivity, "the test list");
            String title = app.front().getTitle().toString();
            assertTrue(title, title.startsWith("System Test") && title.endsWith(" AT-2"));
            assertEquals("SN0001", PreferenceFinder.getPrefsDeviceSerialNoValue());
            assertEquals("AT-2", PreferenceFinder.getPrefsLogPathValue());
        }
    }

    @Test
    public void ngShowsTheErrorAndClosesTheScreen() throws Exception {
        String reply = "NG,SN0001,WO42,TP08A53-2GB-B,AT-2";
        try (MesPeer mes = new MesPeer(reply)) {
            AppRunner app = new AppRunner();
            app.start(MainActivity.class, null, -1);
            app.tap("MES");
            Until.met(app, () -> Until.dialogWith(reply) != null, "the error dialog");
            AlertDialog error = (AlertDialog) Until.dialogWith(reply);
            assertTrue(app.front() instanceof MESMainActivity);
            assertTrue(AppRunner.texts(error.getWindow().getDecorView()).contains("Error"));
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.settle();
            assertFalse(app.front() instanceof MESMainActivity);
        }
    }
}
