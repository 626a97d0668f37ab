/*
 * Tests WriteDevInfo: a property is set at once, and its read-back check later reports 1 with no
 * reason or 0 with a reason through the listener.
 */
package com.cyvator.devinfo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WriteDevInfoTest {

    @Test
    public void writesAnyPropertyAndReportsOkOrNgAfterReadingBack() {
        List<String> results = new ArrayList<>();
        WriteDevInfo writer = new WriteDevInfo();
        writer.setListener((result, info, reason) -> results.add(result + " " + info + " " + reason));
        assertTrue(writer.writeDeviceInfo("devinfo.oem_user.data3", "abc"));
        // The value is in place as soon as the call returns, before any check has run.
        assertEquals("abc", SystemProperties.get("devinfo.oem_user.data3"));
        writer.writeDeviceInfo("devinfo.oem_user.data4", "xyz");
        // Replaced before the main looper runs the pending check, so the check reads "old".
        SystemProperties.set("devinfo.oem_user.data4", "old"); // the device kept another value
        // Runs the delayed checks queued on the main looper; until then the list stays empty.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("1 devinfo.oem_user.data3 null",
                "0 devinfo.oem_user.data4 Reason: Write \"xyz\" but get \"old\"."), results);
    }
}
