/*
 * Constructing a peer both points the app at the loopback address and starts the listener thread,
 * so the peer must exist before the code under test connects. The daemon thread accepts
 * connections one at a time. For each it queues the first chunk sent, as text, and writes back the
 * fixed reply. received takes from that queue, and close ends the loop.
 */
package com.evmenia.mes;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the MES server for tests: listens on 127.0.0.1 at TCPClient.SERVER_PORT, points the app at
 * it (its system property) over a connected Wi-Fi network, and answers each connection's first
 * message with the given reply.
 */
public class MesPeer implements Closeable {
    private final ServerSocket mServer = new ServerSocket();
    private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();

    public MesPeer(final String reply) throws IOException {
        SystemProperties.set(TCPClient.SERVER_IP_PROPERTY, "127.0.0.1");
        connectWifi();
        // Address reuse lets the port be bound again soon after an earlier peer closed it.
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), TCPClient.SERVER_PORT));
        Thread thread = new Thread(() -> {
            while (!mServer.isClosed()) {
                try (Socket socket = mServer.accept()) {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[8192];
                    // This is a single read, so a message longer than 8192 bytes, or split across
                    // packets, is only partly queued.
                    int length = in.read(buffer);
                    // A connection closed before sending anything queues an empty string.
                    mReceived.add(length < 0 ? "" : new String(buffer, 0, length, "GB2312"));
                    socket.getOutputStream().write(reply.getBytes("GB2312"));
                    // Draining to end of stream keeps the socket open until the app closes its
                    // side; try-with-resources then closes it.
                    while (in.read(buffer) >= 0) {
                        // until the app closes the connection
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // A daemon thread does not keep the JVM alive once the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    /** Gives the app a connected Wi-Fi network, which ConnectTask waits for. */
    public static void connectWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The next message the app sent, or null after timeoutMs. */
    public String received(long timeoutMs) throws InterruptedException {
        return mReceived.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
