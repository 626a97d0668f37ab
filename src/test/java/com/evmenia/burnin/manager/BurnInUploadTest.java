/*
 * Runs a one-round burn-in with only USB Disk selected and checks that its log reaches the SMB
 * share's MODAT_532/BURN folder. Wi-Fi is faked as connected and the upload host is pointed at the
 * loopback address before the screen starts. The names already in the folder are kept, so only a
 * new log counts. Until.met then polls until exactly one new FAIL log exists and a dialog names
 * it. After that the status list, the log's opening and its USB Disk line are checked, and the
 * file is removed.
 */
package com.evmenia.burnin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.widget.ListView;

import com.evmenia.mes.MesPeer;
import com.evmenia.tp08a53.AppRunner;
import com.evmenia.tp08a53.R;
import com.evmenia.tp08a53.Until;
import com.evmenia.upload.UploadLogFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Needs the SMB share of stubs/samba.sh (its folder: -Dsmb.share, default /tmp/tp08a53-smb/share). */
@RunWith(RobolectricTestRunner.class)
public class BurnInUploadTest {

    @After
    public void tearDown() throws InterruptedException {
        AppRunner.closeAll();
    }
    private static final File BURN = new File(System.getProperty("smb.share", "/tmp/tp08a53-smb/share"), "MODAT_532/BURN");

    @Test
    public void theEndOfARunUploadsItsLogToBurn() throws Exception {
        AppRunner.resetAppStatics();
        Context context = RuntimeEnvironment.getApplication();
        MesPeer.connectWifi();
        SystemProperties.set(UploadLogFile.SERVER_HOST_PROPERTY, "127.0.0.1");
        assertTrue("start the share: bash stubs/samba.sh", BURN.isDirectory());
        // list() returns null when the folder is missing, but the assertion above has already
        // failed in that case.
        List<String> before = Arrays.asList(BURN.list());
        AppRunner app = new AppRunner();
        // as TestMainActivity starts it (Burn In)
        BurnInActivity burnIn = (BurnInActivity) app.start(BurnInActivity.class,
                new Intent(context, BurnInActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        app.tap("OK");
        ListView items = (ListView) burnIn.findViewById(R.id.test_select_listview);
        int row = 2; // USB Disk: none here, so it fails at once
        // Row 2 is checked by name first, so a change in list order fails here instead of
        // selecting another item.
        assertEquals("USB Disk", items.getAdapter().getItem(row));
        items.performItemClick(items.getChildAt(row), row, row);
        // The first click starts the run and the second stops it, which leaves a single short
        // round.
        burnIn.findViewById(R.id.start_and_stop_test).performClick();
        burnIn.findViewById(R.id.start_and_stop_test).performClick();
        File[] uploaded = new File[1];
        Until.met(app, () -> {
            // The name must be an underscore, eight digits, an underscore, six digits and then
            // _FAIL_BURN.log.
            File[] files = BURN.listFiles((dir, name) -> !before.contains(name) && name.matches("_\\d{8}_\\d{6}_FAIL_BURN\\.log"));
            // Two or more new matches leave uploaded[0] null, so polling goes on until exactly one
            // is present.
            uploaded[0] = files.length == 1 ? files[0] : null;
            return uploaded[0] != null && Until.dialogWith("Uploaded " + uploaded[0].getName() + ".") != null;
        }, "the upload");
        // one round of the short run: the screen's verdict, which the file name and the line share
        assertTrue(AppRunner.texts(burnIn.findViewById(R.id.test_state_listview)).contains("row: Result : FAIL"));
        String log = new String(Files.readAllBytes(uploaded[0].toPath()));
        // The whole log is the failure message, so a mismatch shows its text.
        assertTrue(log, log.startsWith("Program Version") && log.contains("  USB Disk\t\t\t\tFAIL\n"));
        // Deleting the file keeps the share from collecting logs, though before already shields
        // later runs from it.
        uploaded[0].delete();
    }
}
