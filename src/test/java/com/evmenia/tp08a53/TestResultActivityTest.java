package com.evmenia.tp08a53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TestResultActivityTest {

    @Before
    public void setUp() {
        MainActivityTest.resetAppStatics();
    }

    @Test
    public void resultScreenShowsEveryTestButFactoryWithItsStoredCircle() {
        Map<String, String> answers = new HashMap<>();
        answers.put("RGB", "onCancel");
        answers.put("Backlight", "onNone");
        AppRunner app = new AppRunner();
        FactoryRunTest.runFactory(app, answers);
        Activity result = app.front();
        assertTrue(result instanceof TestResultActivity);
        List<String> names = Arrays.asList("Backlight", "Bluetooth Test", "DIO Test", "LAN Test", "RGB",
                "Sensor Test", "Speaker and MIC Test", "System Info Test", "Touch Panel", "USB Disk Test",
                "Wifi Country Test", "Wifi Test");
        int[] circles = {R.drawable.circle_normal, R.drawable.circle_pass, R.drawable.circle_fail};
        for (String name : names) {
            assertTrue(AppRunner.texts(result.findViewById(R.id.main_test_view)).contains("row: " + name));
            assertEquals(name, circles[PreferenceFinder.getPrefsTestResultValue(name)],
                    MainActivityTest.icon(result, name));
        }
        assertEquals(names.size(), ((ListView) result.findViewById(R.id.main_test_view)).getCount());
        assertEquals(R.drawable.circle_pass, MainActivityTest.icon(result, "Touch Panel"));
        assertEquals(R.drawable.circle_fail, MainActivityTest.icon(result, "RGB"));
        assertEquals(R.drawable.circle_normal, MainActivityTest.icon(result, "Backlight"));
    }
}
