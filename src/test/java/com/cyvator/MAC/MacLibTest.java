/*
 * Tests MacLib under Robolectric: reading and formatting the LAN MAC, writes whose check reports
 * OK or NG through a listener, and formatting from two threads at once.
 */
package com.cyvator.MAC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.cyvator.devinfo.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MacLibTest {
    private final BlockingQueue<String> mResults = new LinkedBlockingQueue<>();

    @Test
    public void readsAndFormatsTheLanMacAsTheScreensShowIt() {
        MacLib mac = new MacLib();
        // Mixed-case input must come back all lower-case, as the screens show it.
        SystemProperties.set("devinfo.lan1macaddr", "00:1A:2b:3c:4d:F5");
        assertEquals("00:1a:2b:3c:4d:f5", mac.getMacAddress(mac.readMac(DeviceInfo.LAN1)));
        // An empty value, "unknown" and a five-octet address must each read as null.
        for (String bad : new String[] {"", "unknown", "00:1a:2b:3c:4d"}) {
            SystemProperties.set("devinfo.lan1macaddr", bad);
            assertNull(bad, mac.readMac(DeviceInfo.LAN1));
        }
    }

    /** Each write gets its own MacLib, as one MacLib runs one check at a time. */
    private MacLib listening() {
        MacLib mac = new MacLib();
        // Folds each report into "result info reason", so reports that arrive on other threads can
        // be compared as plain strings.
        mac.setListener((result, info, reason) -> mResults.add(result + " " + info + " " + reason));
        return mac;
    }

    @Test
    public void writesReportOkOrNgWithAReasonAfterReadingBack() throws Exception {
        // The six bytes are written at once as a lower-case, colon-separated property.
        assertTrue(listening().writeMac(DeviceInfo.WIFI, new byte[] {0, 0x11, 0x22, 0x33, 0x44, (byte) 0xaa}));
        assertEquals("00:11:22:33:44:aa", SystemProperties.get("devinfo.wlanmacaddr"));
        assertTrue(listening().writeDeviceInfo(DeviceInfo.WIFI_COUNTRY_CCODE, "US"));
        assertTrue(listening().writeDeviceInfo(DeviceInfo.REVISION, "R1"));
        // Set after the write returns, so the test relies on the check reading back later; the
        // reason then quotes both values.
        SystemProperties.set("devinfo.board.serial", "R2"); // the device kept another value
        String[] got = new String[3];
        for (int i = 0; i < got.length; i++) {
            got[i] = mResults.poll(10, TimeUnit.SECONDS);
        }
        // The three checks may finish in any order; sorting puts the NG report, starting "0",
        // first.
        Arrays.sort(got);
        assertEquals(Arrays.asList(
                "0 devinfo.board.serial Reason: Write \"R1\" but get \"R2\".",
                "1 devinfo.wifi_country.ccode null",
                "1 devinfo.wlanmacaddr null"), Arrays.asList(got));
    }

    @Test
    public void formatsTheSameMacWhileAnotherThreadFormatsOne() throws Exception {
        MacLib mac = new MacLib();
        byte[] other = {(byte) 0xfe, (byte) 0xdc, (byte) 0xba, (byte) 0x98, 0x76, 0x54};
        // Formats another address over and over to run against the main thread's calls on the same
        // MacLib.
        Thread checker = new Thread(() -> {
            for (int i = 0; i < 200000; i++) {
                mac.getMacAddress(other); // as the checker thread builds its reason
            }
        });
        checker.start();
        byte[] written = {0, 0x11, 0x22, 0x33, 0x44, (byte) 0xaa};
        // Every result must stay "00:11:22:33:44:aa"; the loop ends early once the checker thread
        // is done.
        for (int i = 0; i < 200000 && checker.isAlive(); i++) {
            assertEquals("00:11:22:33:44:aa", mac.getMacAddress(written));
        }
        checker.join();
    }
}
