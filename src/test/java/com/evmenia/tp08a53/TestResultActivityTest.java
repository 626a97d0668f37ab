package com.evmenia.tp08a53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemProperties;
import android.widget.ListView;

import com.evmenia.mes.MesPeer;
import com.evmenia.test.TestResult;
import com.evmenia.upload.UploadLogFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Needs the SMB share of stubs/samba.sh (its folder: -Dsmb.share, default /tmp/tp08a53-smb/share). */
@RunWith(RobolectricTestRunner.class)
public class TestResultActivityTest {

    @After
    public void tearDown() throws InterruptedException {
        AppRunner.closeAll();
    }
    /**
     * The folder uploads land in; setUp fails with a hint when it does not exist.
     */
    static final File SHARE = new File(System.getProperty("smb.share", "/tmp/tp08a53-smb/share"), "MODAT_532");
    private Context mContext;

    @Before
    public void setUp() {
        AppRunner.resetAppStatics();
        assertTrue("start the share: bash stubs/samba.sh", SHARE.isDirectory());
        mContext = RuntimeEnvironment.getApplication();
        // Gets PreferenceFinder's instance for the application context before the static store
        // calls below use it.
        PreferenceFinder.getInstance(mContext);
        TestClassUtility.getInstance(mContext).setTestProgram(Constants.SYSTEM_TEST_MODULE);
        // as a factory run leaves them: a result for every test
        for (TestProgramObject test : TestClassUtility.getInstance(mContext).getObjectLists()) {
            // Results are stored as a TestResult ordinal.
            PreferenceFinder.storagePrefsTestResult(test.getName(), TestResult.TEST_RESULT_PASS.ordinal());
        }
        MesPeer.connectWifi();
        // Uploads go to the host named in this property.
        SystemProperties.set(UploadLogFile.SERVER_HOST_PROPERTY, "127.0.0.1");
    }

    /** As TestActivity opens it after the last test of a factory run. */
    private AppRunner openResults() {
        AppRunner app = new AppRunner();
        // An explicit intent built from the package name and the class name, with no extras.
        app.start(TestResultActivity.class, new Intent().setClassName(mContext.getPackageName(),
                TestResultActivity.class.getCanonicalName()), -1);
        return app;
    }

    @Test
    public void inAnMesSessionUploadsTheLogAndSendsItToMes() throws Exception {
        // A serial unique to this run, so the file lookup below cannot match a log left by an
        // earlier run.
        String serial = "M2" + System.currentTimeMillis();
        PreferenceFinder.storagePrefsAutoRunMES(true);
        PreferenceFinder.storagePrefsDeviceSerialNo(serial);
        PreferenceFinder.storagePrefsLogPathValue("AT-2");
        // One failing test, so the file name says FAIL and the log lists it.
        PreferenceFinder.storagePrefsTestResult("Touch Panel", TestResult.TEST_RESULT_FAIL.ordinal());
        try (MesPeer mes = new MesPeer("OK,log saved")) {
            AppRunner app = openResults();
            String sent = mes.received(15000);
            assertNotNull("nothing sent to MES", sent);
            // The message to MES is 10, a comma, then the log text, which opens with Program
            // Version.
            assertTrue(sent, sent.startsWith("10,Program Version"));
            File[] files = new File(SHARE, "AT-2").listFiles((dir, name) -> name.startsWith(serial + "_"));
            assertEquals(1, files.length);
            String name = files[0].getName();
            // The name is the serial, an 8-digit group, a 6-digit group, the overall result and
            // the station, joined by underscores and ending in .log.
            assertTrue(name, name.matches(serial + "_\\d{8}_\\d{6}_FAIL_AT-2\\.log"));
            String log = new String(Files.readAllBytes(files[0].toPath()));
            // Each test line is two spaces, the name, three tabs and the result, and the same text
            // goes to MES.
            assertTrue(log, log.startsWith("Program Version") && log.contains("  Touch Panel\t\t\tFAIL\n"));
            assertTrue(sent, sent.contains("  Touch Panel\t\t\tFAIL\n"));
            Until.met(app, () -> Until.dialogWith("Uploaded " + name + ".") != null, "the upload dialog");
            Until.met(app, () -> Until.dialogWith("Result : OK,log saved") != null, "the MES reply");
            // Removes the log so the share keeps nothing from this run.
            files[0].delete();
        }
    }

    @Test
    public void afterAFailedUploadRetryUploadsAgain() throws Exception {
        SystemProperties.set(UploadLogFile.SERVER_HOST_PROPERTY, "127.0.0.2"); // nothing serves SMB there
        // Files already on the share, so the retry's new file can be told apart from them.
        List<String> before = Arrays.asList(SHARE.list());
        AppRunner app = openResults();
        String error = "Cannot upload to smb://127.0.0.2/user_log/MODAT_532/.";
        Until.met(app, () -> Until.dialogWith(error) != null, "the error dialog");
        // The host is switched back to the served one before Retry is clicked, so only the second
        // attempt can succeed.
        SystemProperties.set(UploadLogFile.SERVER_HOST_PROPERTY, "127.0.0.1");
        ((AlertDialog) Until.dialogWith(error)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Until.met(app, () -> Until.dialogWith("Upload Complete") != null, "the upload dialog");
        // With no serial or station stored, the name starts with "_" and has nothing between PASS_
        // and .log; every result is Pass, so it says PASS.
        File[] files = SHARE.listFiles((dir, name) -> !before.contains(name) && name.matches("_\\d{8}_\\d{6}_PASS_\\.log"));
        assertEquals(1, files.length);
        files[0].delete();
    }

    @Test
    public void resultScreenShowsEveryTestButFactoryWithItsStoredCircle() {
        AppRunner.resetAppStatics();
        Map<String, String> answers = new HashMap<>();
        // RGB is answered with Cancel and Backlight with None; every other test gets OK.
        answers.put("RGB", "onCancel");
        answers.put("Backlight", "onNone");
        AppRunner app = new AppRunner();
        FactoryRunTest.runFactory(app, answers);
        Activity result = app.front();
        assertTrue(result instanceof TestResultActivity);
        // Every test but Factory, which gets no row.
        List<String> names = Arrays.asList("Backlight", "Bluetooth Test", "DIO Test", "LAN Test", "RGB",
                "Sensor Test", "Speaker and MIC Test", "System Info Test", "Touch Panel", "USB Disk Test",
                "Wifi Country Test", "Wifi Test");
        // Indexed by the stored result, so that RGB's Cancel gives circle_fail and Backlight's
        // None gives circle_normal, as asserted below.
        int[] circles = {R.drawable.circle_normal, R.drawable.circle_pass, R.drawable.circle_fail};
        for (String name : names) {
            assertTrue(AppRunner.texts(result.findViewById(R.id.main_test_view)).contains("row: " + name));
            assertEquals(name, circles[PreferenceFinder.getPrefsTestResultValue(name)],
                    MainActivityTest.icon(result, name));
        }
        // The count rules out any rows beyond these twelve.
        assertEquals(names.size(), ((ListView) result.findViewById(R.id.main_test_view)).getCount());
        assertEquals(R.drawable.circle_pass, MainActivityTest.icon(result, "Touch Panel"));
        assertEquals(R.drawable.circle_fail, MainActivityTest.icon(result, "RGB"));
        assertEquals(R.drawable.circle_normal, MainActivityTest.icon(result, "Backlight"));
    }
}
