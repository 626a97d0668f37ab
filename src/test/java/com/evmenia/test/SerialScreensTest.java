/*
 * Drives the RS485, RS422 and RS232 test screens against a pseudo-terminal that socat links at
 * /dev/ttyS4. The other end is either looped back through cat or is a second pseudo-terminal that
 * the test opens with jSerialComm. Each test calls plug before opening a screen, so the app always
 * finds a fresh link. unplug runs after every test and at the start of each plug, so at most one
 * socat process is alive. Screens run either through real sleeps plus the main looper
 * (runUntilDone), since the port is read on real time, or through simulated time alone when only
 * the screen's own timeout matters.
 */
package com.evmenia.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.evmenia.tp08a53.AppRunner;
import com.evmenia.tp08a53.R;
import com.evmenia.tp08a53.TestMainActivity;
import com.fazecast.jSerialComm.SerialPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The serial screens on /dev/ttyS4, plugged by socat: an echo plug, or a pair whose far end the
 * test plays (or leaves silent).
 */
@RunWith(RobolectricTestRunner.class)
public class SerialScreensTest {
    /**
     * Each array is written by serverEchoesPeer in two writes, its first byte alone and the rest
     * 100 ms later, and must be read back from the peer in full and unchanged.
     */
    private static final byte[] RS485_DATA = {-1, 1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] RS422_DATA = {-1, 0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * One runner per test instance; it holds the activity stack that every screen in the test is
     * started on.
     */
    private final AppRunner mApp = new AppRunner();
    /**
     * The running socat process, or null when nothing is plugged; unplug resets it, so calling it
     * twice does nothing the second time.
     */
    private Process mSocat;
    /**
     * Far pseudo-terminal of the paired plug, placed in a new temporary directory on every plug
     * call, so a link left from an earlier plug can never satisfy the wait.
     */
    private Path mPeer;

    @After
    public void unplug() throws Exception {
        if (mSocat != null) {
            mSocat.destroy();
            // Waits up to 5 s so the old link is gone before plug takes its snapshot; the result
            // of the wait is not checked.
            mSocat.waitFor(5, TimeUnit.SECONDS);
            mSocat = null;
        }
    }

    /**
     * Target of the /dev/ttyS4 symlink, or null when it is absent or not a link; plug compares
     * successive values to see that socat has made a new link.
     */
    private static Path port() {
        try {
            return Files.readSymbolicLink(Paths.get("/dev/ttyS4"));
        } catch (IOException e) {
            return null;
        }
    }

    /** echo: every byte comes back; else the far end is mPeer. Waits for this plug's own link. */
    private void plug(boolean echo) throws Exception {
        unplug();
        // Remembered so the loop below waits for a link that points somewhere other than any
        // leftover one.
        Path before = port();
        mPeer = Files.createTempDirectory("rs").resolve("peer");
        mSocat = new ProcessBuilder("socat", "PTY,link=/dev/ttyS4,raw,echo=0",
                echo ? "SYSTEM:cat" : "PTY,link=" + mPeer + ",raw,echo=0").inheritIO().start();
        // Polls up to 100 times at 50 ms, about 5 s, until the link exists, differs from before
        // and, for the paired plug, the peer link exists too; on timeout it simply returns and the
        // test fails later at its asserts.
        for (int i = 0; i < 100 && (port() == null || port().equals(before) || !(echo || Files.exists(mPeer))); i++) {
            Thread.sleep(50);
        }
    }

    /** Runs the main looper along with real time until the screen ends or ms pass. */
    private static void runUntilDone(Activity screen, long ms) throws InterruptedException {
        // Sleeps real time so the port's reader can receive, and advances the looper by the same
        // 20 ms so posted callbacks and delays run; it stops early once the screen finishes.
        for (long t = 0; t < ms && !screen.isFinishing(); t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String result(Activity screen) {
        // Action of the result intent the screen finished with, such as testPass, or the literal
        // "still running" so a failed assert shows a readable value.
        return screen.isFinishing() ? shadowOf(screen).getResultIntent().getAction() : "still running";
    }

    /**
     * Walks the main menu to the board-test list, which stays under the screen, so rs485FromList
     * can be called again for a second run.
     */
    private void boardList() {
        mApp.start(TestMainActivity.class, null, -1);
        mApp.tap("TP08A53-2GB-B");
        mApp.tap("Test Program");
        mApp.tap("Board Test");
    }

    private Activity rs485FromList() {
        mApp.tap("RS485 Test");
        return mApp.front();
    }

    /** Client: Start sends its bytes; the echo passes, silence fails after the 6 s wait. */
    private void clientPassesOnEchoFailsUnanswered(Supplier<Activity> open) throws Exception {
        plug(true);
        Activity client = open.get();
        mApp.tap("Start");
        runUntilDone(client, 5000);
        assertEquals("testPass", result(client));
        // Closes the finished client and returns to the screen below before the second plug.
        mApp.settle();

        // Paired plug whose far end is never opened, so nothing answers.
        plug(false);
        client = open.get();
        mApp.tap("Start");
        // Advances simulated time by 7 s without sleeping, so the screen's timeout runs although
        // no data can arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("testFail", result(client));
    }

    /** Server: the peer's dummy byte and pattern arrive and are sent back. */
    private void serverEchoesPeer(Activity server, byte[] data) throws Exception {
        mApp.tap("Server (echo received data)");
        mApp.tap("Start");
        // The test opens the far end itself; its reads block for up to 3 s.
        SerialPort peer = SerialPort.getCommPort(mPeer.toString());
        peer.openPort();
        peer.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 3000, 0);
        // First byte alone, then after 100 ms the remaining length minus one bytes starting at
        // offset 1.
        peer.writeBytes(data, 1);
        Thread.sleep(100);
        peer.writeBytes(data, data.length - 1, 1);
        runUntilDone(server, 5000);
        // A short read swaps in an empty array, so the assert fails instead of comparing a
        // half-filled buffer.
        byte[] back = new byte[data.length];
        int n = peer.readBytes(back, back.length);
        peer.closePort();
        assertEquals("testPass", result(server));
        assertArrayEquals(data, n == back.length ? back : new byte[0]);
    }

    @Test
    public void rs485ClientFromBoardList() throws Exception {
        boardList();
        clientPassesOnEchoFailsUnanswered(this::rs485FromList);
    }

    @Test
    public void rs485ServerFromBoardList() throws Exception {
        // Plugged before the list opens; the server screen only opens the port once Start is
        // tapped.
        plug(false);
        boardList();
        serverEchoesPeer(rs485FromList(), RS485_DATA);
    }

    @Test
    public void rs422Client() throws Exception {
        clientPassesOnEchoFailsUnanswered(() -> mApp.start(RS422Test.class, null, -1));
    }

    @Test
    public void rs422Server() throws Exception {
        plug(false);
        serverEchoesPeer(mApp.start(RS422Test.class, null, -1), RS422_DATA);
    }

    @Test
    public void rs232PassesWithAll128EchoedAndFailsUnanswered() throws Exception {
        plug(true);
        Activity screen = mApp.start(RS232Test.class, null, -1);
        runUntilDone(screen, 5000);
        // Runs any remaining posted work so the counters read below are final.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("testPass", result(screen));
        for (int id : new int[] {R.id.TextViewOutgoingValue, R.id.TextViewIncomingValue}) {
            assertEquals("128", ((TextView) screen.findViewById(id)).getText().toString());
        }
        for (int id : new int[] {R.id.textViewLostValue, R.id.textViewCorruptedValue}) {
            assertEquals("0", ((TextView) screen.findViewById(id)).getText().toString());
        }
        mApp.settle();

        // Second run against a silent peer on a fresh link.
        plug(false);
        screen = mApp.start(RS232Test.class, null, -1);
        runUntilDone(screen, 5000);
        assertEquals("testFail", result(screen));
    }
}
