/*
 * Robolectric tests that drive each burn-in item through the BurnInScreen helper and check the
 * status rows it ends with, passing one round and then failing the next. Each test fakes what its
 * item touches: gpio folders linked by a symlink, a document provider over a temporary folder, a
 * pty echoing through socat, and shadowed media, Wi-Fi and Bluetooth. Delayed work is run by
 * advancing the main looper's clock. tearDown closes the app and resets the global state the tests
 * change, so each test starts afresh.
 */
package com.evmenia.burnin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import com.evmenia.burnin.manager.BurnInScreen;
import com.evmenia.tp08a53.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Installs the DocumentsQuery shadow for every test here, so document queries reach the Folders
 * provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BurnInItemsTest.DocumentsQuery.class)
public class BurnInItemsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The gpio folder, handed to the code under test through the gpio.sysfs system property.
     */
    private File mGpio;

    @Before
    public void setUp() throws IOException {
        mGpio = tmp.newFolder("gpio");
        System.setProperty("gpio.sysfs", mGpio.getPath());
    }

    @After
    public void tearDown() throws InterruptedException {
        // Closes the screens first, then clears the property and the lose-writes flag so later
        // tests see defaults.
        AppRunner.closeAll();
        System.clearProperty("gpio.sysfs");
        Folders.sLoseWrites = false;
    }

    /** The burn-in screen with the hours confirmed and these rows ticked. */
    private static BurnInScreen open(String... items) {
        BurnInScreen s = new BurnInScreen("TP08A53-2GB-B");
        // Confirms the hours dialog, which comes up first.
        s.app.tap("OK");
        for (String item : items) {
            s.app.tap(item);
        }
        return s;
    }

    /** The status rows that one round of these items ends with. */
    private static List<String> rows(boolean pass, String... names) {
        List<String> rows = new ArrayList<>();
        for (String name : names) {
            // Each item gives three rows, e.g. a pass gives "row: DIO", "row: Result : PASS",
            // "row: Test PASS-(1/1)".
            rows.addAll(Arrays.asList("row: " + name, "row: Result : " + (pass ? "PASS" : "FAIL"),
                    pass ? "row: Test PASS-(1/1)" : "row: Test FAIL-(0/1)"));
        }
        return rows;
    }

    private static void idleFor(int seconds) {
        // Moves the main looper's clock on, running the tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void dioPassesWiredAndFailsUnwired() throws Exception {
        new File(mGpio, "gpio119").mkdir();
        new File(mGpio, "gpio24").mkdir();
        // The two value paths now name one file, so what one pin writes the other reads back.
        Path wire = Files.createSymbolicLink(mGpio.toPath().resolve("gpio24/value"), Paths.get("../gpio119/value"));
        BurnInScreen s = open("DIO");
        assertEquals(rows(true, "DIO"), s.run("DIO"));
        // Without the link the two pins no longer share a value, so the round fails.
        Files.delete(wire);
        // Close returns the screen to its list so another round can be started.
        s.app.tap("Close");
        assertEquals(rows(false, "DIO"), s.run("DIO"));
    }

    @Test
    public void storageItemsWriteAndReadBackInTheGrantedFolder() throws Exception {
        File disk = tmp.newFolder("disk");
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.folders";
        // Exported, grantable and guarded by MANAGE_DOCUMENTS, so the app can open documents under
        // the tree it is given.
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Folders.class).create(info);
        BurnInScreen s = open("Internal Storage", "USB Disk");
        // Acts as the user picking a folder; the tree's document ID is the folder's path.
        shadowOf(s.activity).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.folders", disk.getPath())));
        assertEquals(rows(true, "Internal Storage", "USB Disk"), s.run("Internal Storage", "USB Disk"));
        // The delete succeeds only if the items removed their test files, since a folder with
        // files can't be deleted.
        assertTrue("the test files are gone", disk.delete());
        s.app.tap("Close");
        // With the folder gone, both items must fail.
        assertEquals(rows(false, "Internal Storage", "USB Disk"), s.run("Internal Storage", "USB Disk"));

        assertTrue(disk.mkdir());
        Folders.sLoseWrites = true; // the folder is back, but what is written to it is lost
        s.app.tap("Close");
        // Writes vanish, so an item that reads its pattern from memory instead of the disk would
        // pass here.
        assertEquals("not the written pattern still in the buffer", rows(false, "Internal Storage", "USB Disk"),
                s.run("Internal Storage", "USB Disk"));
    }

    @Test
    public void r485PassesOnTheEchoAndFailsWhenThePortIsGone() throws Exception {
        BurnInScreen s = open("R485 Port Test");
        // socat makes a pty linked at /dev/ttyS4 and echoes everything written to it back through
        // cat.
        Process plug = new ProcessBuilder("socat", "PTY,link=/dev/ttyS4,raw,echo=0", "SYSTEM:cat").start();
        try {
            // The link shows up only once socat is running.
            BurnInScreen.await(() -> new File("/dev/ttyS4").exists());
            assertEquals(rows(true, "R485 Port Test"), s.run("R485 Port Test"));
        } finally {
            plug.destroy();
            // Waits for socat to end so the link is gone before the next round.
            plug.waitFor();
        }
        s.app.tap("Close");
        assertEquals("not the former round's echo", rows(false, "R485 Port Test"), s.run("R485 Port Test"));
    }

    @Test
    public void mediaPlaysTheVideoOnTheSurfaceViewAndFailsWhenItCannotBeOpened() throws Exception {
        BurnInScreen s = open("Media");
        DataSource video = DataSource.toDataSource(s.activity,
                Uri.parse("android.resource://com.evmenia.tp08a53/raw/bbb_short"));
        // A 2000 ms video that is ready at once.
        ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each player the item creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        s.start();
        BurnInScreen.await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(video, players.get(0).getDataSource());
        // The surface view is shown while the video plays and hidden once the item ends.
        assertTrue(BurnInScreen.shown(s.activity.getSurfaceView()));
        // Plays the 2 s video to its end, which passes the item.
        idleFor(2);
        assertEquals(rows(true, "Media"), s.finish("Media"));
        assertFalse(BurnInScreen.shown(s.activity.getSurfaceView()));

        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // The same video now fails at 1 s with an unknown error.
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(video, broken);
        s.app.tap("Close");
        s.start();
        BurnInScreen.await(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        idleFor(2);
        assertEquals("a playback error fails", rows(false, "Media"), s.finish("Media"));

        // a video that ends 200 ms past the item's 30 s, before its timer stops it
        ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo(30200, 0));
        s.app.tap("Close");
        s.start();
        BurnInScreen.await(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        // Runs the main looper to the video's end at 30.2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30200));
        assertEquals(rows(true, "Media"), s.finish("Media"));
        assertFalse("stopped", BurnInScreen.shown(s.activity.getSurfaceView()));

        // Opening the video now throws, so nothing ever plays.
        ShadowMediaPlayer.addException(video, new IOException("unreadable"));
        s.app.tap("Close");
        s.start();
        // Waits until the item has logged the video source, which it does after trying to open it.
        BurnInScreen.await(() -> ShadowLog.getLogsForTag("Kiro-Media").stream()
                .anyMatch(log -> log.msg.startsWith("video source data")));
        idleFor(31); // the item's time is up
        assertEquals(rows(false, "Media"), s.finish("Media"));
    }

    /** Waits until the Wi-Fi run has ended its first 1 s wait, so that it has taken its start time. */
    private static void awaitWifiPass() throws InterruptedException {
        // Watches the Wi-Fi item's log tag for its waitTime line.
        BurnInScreen.await(() -> ShadowLog.getLogsForTag("Kiro-WiFi Access Point Discovery").stream()
                .anyMatch(log -> log.msg.startsWith("onRunTest() waitTime")));
    }

    @Test
    public void wifiPassesWithAccessPointsAndFailsWithout() throws Exception {
        BurnInScreen s = open("WiFi Access Point Discovery");
        WifiManager wifi = (WifiManager) s.activity.getSystemService(Context.WIFI_SERVICE);
        ScanResult ap = new ScanResult();
        ap.SSID = "factory";
        // One access point is found by every scan.
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));
        assertEquals(rows(true, "WiFi Access Point Discovery"), s.run("WiFi Access Point Discovery"));
        // The item turns Wi-Fi off again when it ends.
        assertFalse(wifi.isWifiEnabled());

        // round 2 of a run: the system refuses every scan request of its window
        s.app.tap("Close");
        TestItem item = s.item("WiFi Access Point Discovery");
        s.start();
        // The first round is done before scans are refused, so only the second round meets the
        // refusal.
        BurnInScreen.await(() -> item.getTotalRuns() == 1);
        shadowOf(wifi).setStartScanSucceeds(false);
        // Clears old log lines so that awaitWifiPass matches this round's line.
        ShadowLog.clear();
        awaitWifiPass();
        idleFor(61);
        BurnInScreen.await(() -> item.getTotalRuns() == 2);
        // One round passed and one failed: FAIL-(1/2).
        assertEquals(Arrays.asList("row: WiFi Access Point Discovery", "row: Result : FAIL", "row: Test FAIL-(1/2)"),
                s.finish("WiFi Access Point Discovery"));
        // Scans are accepted again for the rounds below.
        shadowOf(wifi).setStartScanSucceeds(true);

        shadowOf(wifi).setScanResults(Collections.emptyList());
        s.app.tap("Close");
        ShadowLog.clear();
        s.start();
        awaitWifiPass();
        // 61 s runs the scan window out, so the round fails.
        idleFor(61); // the scan time passes without an access point
        assertEquals(rows(false, "WiFi Access Point Discovery"), s.finish("WiFi Access Point Discovery"));

        // the item's time is up while the run waits for the Wi-Fi to settle before a scan
        s.app.tap("Close");
        ShadowLog.clear();
        s.start();
        awaitWifiPass();
        // 121 s runs out the item's whole time, so the round fails after one run.
        idleFor(121);
        BurnInScreen.await(() -> item.getTotalRuns() == 1);
        assertEquals(rows(false, "WiFi Access Point Discovery"), s.finish("WiFi Access Point Discovery"));
    }

    @Test
    public void bluetoothPassesWithADeviceFoundAndFailsWithout() throws Exception {
        BurnInScreen s = open("Bluetooth Devices Discovery");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        s.start();
        // Discovery has begun before a device is announced.
        BurnInScreen.await(adapter::isDiscovering);
        // Announces a found device just as the system would broadcast it.
        s.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        assertEquals(rows(true, "Bluetooth Devices Discovery"), s.finish("Bluetooth Devices Discovery"));
        // The item turns Bluetooth off again when it ends.
        assertFalse(adapter.isEnabled());

        s.app.tap("Close");
        s.start();
        BurnInScreen.await(adapter::isDiscovering);
        Thread.currentThread().interrupt(); // cuts short the 10 s pause of onStop, which the timeout runs here
        idleFor(121); // the item's time is up without a device
        // The pause took up the interrupt, so it does not carry over into later steps.
        assertFalse(Thread.interrupted());
        BurnInScreen.await(() -> s.item("Bluetooth Devices Discovery").getTotalRuns() == 1);
        assertEquals(rows(false, "Bluetooth Devices Discovery"), s.finish("Bluetooth Devices Discovery"));
    }

    /** The system's document provider, as a stand-in: a document ID is the path of a file. */
    public static class Folders extends DocumentsProvider {
        /** A disk that takes every write and keeps none. */
        static boolean sLoseWrites;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // The items under test never ask for roots here, so null is returned.
            return null;
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            // Only the document ID column; a missing file gives an empty cursor, which reads as an
            // absent folder.
            MatrixCursor cursor = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID});
            if (new File(id).exists()) {
                cursor.addRow(new Object[] {id});
            }
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String id, String[] projection, String sortOrder) {
            return null;
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // Reads still open the real file, so the read-back finds what was there before and not
            // the written pattern.
            return ParcelFileDescriptor.open(sLoseWrites && mode.contains("w") ? new File("/dev/null") : new File(id),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            try {
                // Made empty at once; an IOException is rethrown as FileNotFoundException, the
                // only checked exception this method may throw.
                new File(parentId, name).createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            // The new ID is the child's path, matching the path rule of queryDocument and
            // isChildDocument.
            return parentId + "/" + name;
        }

        @Override
        public void deleteDocument(String id) {
            new File(id).delete();
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // The slash keeps "/a/bc" from counting as a child of "/a/b".
            return id.startsWith(parentId + "/");
        }
    }

    /**
     * Host fix: Robolectric hands ContentResolver's query to the provider's old query form, which a
     * DocumentsProvider refuses; the system hands it the Bundle form.
     */
    @Implements(ContentResolver.class)
    public static class DocumentsQuery extends ShadowContentResolver {
        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // Only DocumentsProvider queries are rerouted to the Bundle form; every other query
            // takes the default path.
            ContentProvider provider = getProvider(uri);
            if (provider instanceof DocumentsProvider) {
                return provider.query(uri, projection, (Bundle) null, null);
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }
}
