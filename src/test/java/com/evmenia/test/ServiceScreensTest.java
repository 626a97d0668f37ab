/*
 * Runs each service test screen (system info, LAN, Wi-Fi, Bluetooth, sensors, battery, vibrator,
 * GPS, RFID) with Robolectric shadows supplying the hardware state. Screens are opened either
 * through the System Test list by fromList or directly by byClass. resetAppStatics runs before
 * every test, so the app's singletons see this test's application. List tests then check with
 * assertListed that the row's circle and the stored preference agree with the verdict, while
 * direct tests read the finished screen's result action with answer. Timeouts are driven by
 * idleFor, which advances simulated time and then lets AppRunner close finished screens and
 * deliver their results.
 */
package com.evmenia.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evmenia.tp08a53.AppRunner;
import com.evmenia.tp08a53.PreferenceFinder;
import com.evmenia.tp08a53.R;
import com.evmenia.tp08a53.TestMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Test screens on the tablet's services, each started as the app starts it, fed by the shadows. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {
    /**
     * Set as the device's LAN MAC property; the screens are expected to show it in lower case.
     */
    private static final String MAC = "00:1A:2B:3C:4D:5E";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Replaced by every fromList or byClass call; assertListed and idleFor work on the most recent
     * runner.
     */
    private AppRunner app;

    @Before
    public void resetAppStatics() {
        // Must run before any screen starts, or the app's singletons could still hold the
        // application of an earlier test.
        AppRunner.resetAppStatics();
    }

    /** Picks the 2GB-B model and the System Test list, then taps the row. */
    private Activity fromList(String row) {
        // A fresh runner per call, so a second fromList in one test builds a new main screen and
        // list on a new stack.
        app = new AppRunner();
        app.start(TestMainActivity.class, null, -1);
        app.tap("TP08A53-2GB-B");
        app.tap("Test Program");
        app.tap("System Test");
        // Fails the test at once when no row with this text is shown.
        assertTrue(app.tap(row));
        return app.front();
    }

    private Activity byClass(Class<?> cls) {
        app = new AppRunner();
        return app.start(cls, null, -1);
    }

    /** The list row's result circle and the result stored under the test's name. */
    private void assertListed(String row, String name, TestResult result) {
        // Reads the list now in front, which is the System Test list once the test screen has
        // closed.
        ListView list = app.front().findViewById(R.id.main_test_view);
        // Stays 0 when no row has this title, which matches neither drawable, so the assert below
        // fails.
        int icon = 0;
        for (int i = 0; i < list.getCount(); i++) {
            Map<?, ?> item = (Map<?, ?>) list.getItemAtPosition(i);
            if (row.equals(item.get("title"))) {
                icon = (Integer) item.get("icon");
            }
        }
        // Any result other than pass is expected to show the fail circle.
        assertEquals(result == TestResult.TEST_RESULT_PASS ? R.drawable.circle_pass : R.drawable.circle_fail, icon);
        // The preference holds the enum's ordinal, keyed by the test's name, which can differ from
        // the row title (for example "System Info Test" for the row "System Info").
        assertEquals(result.ordinal(), PreferenceFinder.getPrefsTestResultValue(name));
    }

    private static String answer(Activity screen) {
        // Fails when the screen has not finished, instead of reading a missing result intent.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultIntent().getAction();
    }

    private static List<String> texts(Activity screen) {
        return AppRunner.texts(screen.getWindow().getDecorView());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock, then settles so finished screens close and their results
     * reach the list.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        app.settle();
    }

    @Test
    public void systemInfoShowsDeviceAndMacsThenPasses() {
        // LAN MAC from a system property and the Bluetooth address from the secure setting, with
        // the adapter switched on.
        SystemProperties.set("devinfo.lan1macaddr", MAC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putString(ctx.getContentResolver(), "bluetooth_address", "22:33:44:55:66:77");
        Activity screen = fromList("System Info");
        assertTrue(texts(screen).containsAll(Arrays.asList(Build.MODEL, Build.VERSION.RELEASE, Build.DISPLAY,
                "22:33:44:55:66:77", MAC.toLowerCase())));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifiMac).getVisibility());
        app.tap("Pass");
        assertListed("System Info", "System Info Test", TestResult.TEST_RESULT_PASS);
    }

    /** Nor a Wi-Fi MAC: this machine has no wlan0, so its address file reads as nothing. */
    @Test
    public void systemInfoWithoutEthernetAndWifiMacShowsUnavailableInRed() {
        // No LAN MAC property is set in this test, so both fields must read Unavailable.
        Activity screen = fromList("System Info");
        for (int id : new int[] {R.id.ethMac, R.id.wifiMac}) {
            TextView mac = screen.findViewById(id);
            assertEquals("Unavailable", mac.getText().toString());
            assertEquals(screen.getColor(R.color.solid_red), mac.getCurrentTextColor());
        }
        app.tap("Fail");
        assertListed("System Info", "System Info Test", TestResult.TEST_RESULT_FAIL);
    }

    @Test
    public void lanTestShowsMacAndEth0AddressAndHintThenPasses() throws Exception {
        SystemProperties.set("devinfo.lan1macaddr", MAC);
        Activity screen = fromList("LAN Test");
        assertEquals(MAC.toLowerCase(), text(screen, R.id.ethMac));
        // Expected address: the first IPv4 address of this machine's eth0, or empty when eth0 or
        // an IPv4 address is missing, which is what the screen must show.
        String ip = "";
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");
        for (InetAddress a : eth0 == null ? Collections.<InetAddress>emptyList() : Collections.list(eth0.getInetAddresses())) {
            if (a instanceof Inet4Address && ip.isEmpty()) {
                ip = a.getHostAddress();
            }
        }
        assertEquals(ip, text(screen, R.id.ipaddr_txtview));
        // The hint dialog opens together with the screen; its OK makes the screen ask to open
        // LANTest.TEST_URL_TW.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(AppRunner.texts(hint.getWindow().getDecorView()).contains(ctx.getString(R.string.hintLAN2)));
        app.tap("OK");
        assertEquals(LANTest.TEST_URL_TW, shadowOf(screen).getNextStartedActivity().getDataString());
        app.tap("Pass");
        assertListed("LAN Test", "LAN Test", TestResult.TEST_RESULT_PASS);

        fromList("LAN Test"); // the link never comes up: the screen fails itself after 20 s
        // One second past that limit, so the timeout has surely run.
        idleFor(21000);
        assertListed("LAN Test", "LAN Test", TestResult.TEST_RESULT_FAIL);
    }

    @Test
    public void lanTestWithoutMacFailsAtOnce() {
        // No MAC property is set, so the screen fails while starting and the list already shows
        // the result when fromList returns.
        fromList("LAN Test");
        assertListed("LAN Test", "LAN Test", TestResult.TEST_RESULT_FAIL);
    }

    @Test
    public void wifiCountryPassesForDeInAnyCaseAndFailsOtherwise() {
        // The lower-case value must pass; rerunning the row with US must fail, and both screens
        // end on their own since the list is read right after each start.
        SystemProperties.set("devinfo.wifi_country.ccode", "de");
        fromList("Wifi Country Test");
        assertListed("Wifi Country Test", "Wifi Country Test", TestResult.TEST_RESULT_PASS);
        SystemProperties.set("devinfo.wifi_country.ccode", "US");
        app.tap("Wifi Country Test");
        assertListed("Wifi Country Test", "Wifi Country Test", TestResult.TEST_RESULT_FAIL);
    }

    @Test
    public void wifiTestTurnsWifiOnScansAndPassesOnlyWhenAnAccessPointIsFound() {
        WifiManager wifi = ctx.getSystemService(WifiManager.class);
        // Starts with Wi-Fi off so the assert below proves the screen turned it on.
        wifi.setWifiEnabled(false);
        ScanResult ap = new ScanResult();
        ap.SSID = "FactoryAP";
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));
        Activity screen = fromList("Wifi Test");
        assertTrue(wifi.isWifiEnabled());
        // Sticky, so a receiver the screen has already registered or registers later still gets
        // the enabled state; then a scan-results broadcast makes it read the prepared list.
        ctx.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        ctx.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app.settle();
        assertTrue(texts(screen).contains("row: FactoryAP"));
        // A second of simulated time is enough for this screen to close with its verdict.
        idleFor(1000);
        assertListed("Wifi Test", "Wifi Test", TestResult.TEST_RESULT_PASS);

        // Same flow with an empty scan list, which must fail.
        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
        app.tap("Wifi Test");
        ctx.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idleFor(1000);
        assertListed("Wifi Test", "Wifi Test", TestResult.TEST_RESULT_FAIL);
    }

    @Test
    public void bluetoothTestDiscoversAndPassesOnlyWhenADeviceIsFound() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        Activity screen = fromList("Bluetooth Test");
        // Lets the screen's posted start of discovery run before it is checked.
        idleFor(100);
        assertTrue(bt.isDiscovering());
        BluetoothDevice phone = bt.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(phone).setName("Phone");
        // A found-device broadcast for a named device; its row reads name|address.
        ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        app.settle();
        assertTrue(texts(screen).contains("row: Phone|11:22:33:44:55:66"));
        // 20 s of simulated time ends the search and the screen judges by what it has found.
        idleFor(20000);
        assertListed("Bluetooth Test", "Bluetooth Test", TestResult.TEST_RESULT_PASS);

        app.tap("Bluetooth Test");
        idleFor(100);
        // No device broadcast this time, so the same wait ends in fail.
        idleFor(20000);
        assertListed("Bluetooth Test", "Bluetooth Test", TestResult.TEST_RESULT_FAIL);
    }

    @Test
    public void sensorTestShowsTheValuesItIsSent() {
        SensorManager sensors = ctx.getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // Both sensors are registered before the screen starts so it can find them and listen.
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(light);
        Activity screen = fromList("Sensor Test");
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {1.5f, -2.25f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {120f}).build());
        // Accelerometer values appear on three labelled lines, the light value as one number.
        assertEquals("X = 1.5\nY = -2.25\nZ = 9.81", text(screen, R.id.gsensorValue));
        assertEquals("120", text(screen, R.id.lightSensorValue));
        app.tap("Pass");
        assertListed("Sensor Test", "Sensor Test", TestResult.TEST_RESULT_PASS);
    }

    @Test
    public void gSensorTestShowsTheValuesItIsSent() {
        SensorManager sensors = ctx.getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        Activity screen = byClass(GSensorTest.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0.5f, -1.0f, 9.75f}).build());
        assertEquals(Arrays.asList("0.5 m/s^2", "-1.0 m/s^2", "9.75 m/s^2"), Arrays.asList(text(screen, R.id.SensorValue1),
                text(screen, R.id.SensorValue2), text(screen, R.id.SensorValue3)));
        app.tap("Pass");
        assertEquals("testPass", answer(screen));
    }

    @Test
    public void batteryTestShowsLevelChargeStateAndTemperature() {
        // Sticky, so the screen receives it when it registers; level 45 of scale 50 gives 45 * 100
        // / 50 = 90%, and temperature 253 in tenths of a degree reads 25.3 °C.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC).putExtra("temperature", 253));
        Activity screen = byClass(BatteryTest.class);
        assertEquals("90% - Charging (AC)", text(screen, R.id.battLevelValue));
        assertEquals("25.3 \u00b0C", text(screen, R.id.battTempValue));
        app.tap("Fail");
        assertEquals("testFail", answer(screen));
    }

    @Test
    public void vibratorTestVibratesAndAsksTheOperator() throws Exception {
        Vibrator vibrator = ctx.getSystemService(Vibrator.class);
        shadowOf(vibrator).setHasVibrator(true);
        Activity screen = byClass(VibratorTest.class);
        // The question comes later than the start, so this polls in real time, up to 100 times 50
        // ms, settling each time until a dialog exists.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            app.settle();
        }
        // Vibrate and pause lengths in milliseconds, repeated once.
        assertArrayEquals(new long[] {500, 300, 500, 300}, shadowOf(vibrator).getPattern());
        assertTrue(AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(ctx.getString(R.string.str_queryTestResult)));
        app.tap("Pass");
        assertEquals("testPass", answer(screen));
    }

    /** Android lets an app that targets API 30 or lower add and remove a GpsStatus listener; Robolectric refuses above API 30. */
    @Implements(LocationManager.class)
    public static class ShadowGpsStatusLocationManager extends ShadowLocationManager {
        /**
         * Listeners the app has added on the allowed path; the GPS test reads this set directly.
         */
        final Set<GpsStatus.Listener> mGpsListeners = new HashSet<>();

        /**
         * True when the app targets above API 30; then both methods defer to Robolectric's own
         * behaviour.
         */
        private static boolean refused() {
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
        }

        @Implementation
        @Override
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            if (refused()) {
                return super.addGpsStatusListener(listener);
            }
            mGpsListeners.add(listener);
            return true;
        }

        @Implementation
        @Override
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            if (refused()) {
                super.removeGpsStatusListener(listener);
            }
            // Removes from the local set in both cases; removing a listener that is absent changes
            // nothing.
            mGpsListeners.remove(listener);
        }
    }

    @Test
    @Config(shadows = ShadowGpsStatusLocationManager.class)
    public void gpsTestPassesAfterThreeFixes() {
        LocationManager location = ctx.getSystemService(LocationManager.class);
        // GPS provider on in the shadow, which the proxy below then reports to Settings.Secure.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The location service answers Settings.Secure.isLocationProviderEnabled as LocationManager does.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
                (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                        new Class<?>[] {ILocationManager.class}, (proxy, method, args) ->
                                location.isProviderEnabled((String) args[0])));
        Activity screen = byClass(GPSTest.class);
        // The screen registers itself as the GpsStatus listener.
        Set<GpsStatus.Listener> statusListeners = ((ShadowGpsStatusLocationManager) Shadow.extract(location)).mGpsListeners;
        assertTrue(statusListeners.contains(screen));
        // Three locations at different latitudes; the screen must still be running before each and
        // must end after the third.
        for (int i = 1; i <= 3; i++) {
            assertFalse(screen.isFinishing());
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(25.0 + i);
            fix.setLongitude(121.5);
            shadowOf(location).simulateLocation(fix);
            app.settle();
        }
        // One reception line per location.
        assertEquals(3, text(screen, R.id.EditTextReception).split("\n").length);
        assertEquals("testPass", answer(screen));
        assertTrue(statusListeners.isEmpty()); // the ended screen no longer listens
    }

    @Test
    public void rfidTestShowsTheTagUid() {
        // NFC feature, hardware and an enabled adapter are all needed for the screen to start
        // normally.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(true);
        // Built directly, not through AppRunner, so the tag intent can reach the running activity
        // with newIntent as the system delivers it.
        ActivityController<RFIDTest> controller = Robolectric.buildActivity(RFIDTest.class).setup();
        // UID bytes 04 A1 B2 C3 must show as the upper-case hex row 04A1B2C3.
        Tag tag = Tag.createMockTag(new byte[] {4, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, new int[] {1},
                new Bundle[] {new Bundle()}, 0L);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        shadowOf(Looper.getMainLooper()).idle();
        RFIDTest screen = controller.get();
        assertTrue(texts(screen).contains("row: 04A1B2C3"));
        // Clicked by id, since this activity is not on an AppRunner stack.
        screen.findViewById(R.id.btnPass).performClick();
        assertEquals("testPass", answer(screen));
    }

    @Test
    public void rfidTestFailsAtOnceWithoutAnNfcAdapter() {
        // Without NFC hardware the screen finishes with fail during setup.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Activity screen = Robolectric.buildActivity(RFIDTest.class).setup().get();
        assertEquals("testFail", answer(screen));
    }
}
