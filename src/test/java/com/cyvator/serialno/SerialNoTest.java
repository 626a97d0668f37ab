/*
 * Tests SerialNo: storing board and product serials as one "board;product" pair in properties, and
 * asking a serial server for a number over TCP on loopback. The serve helper answers one request
 * on a background thread, while the test thread calls requestSN against it.
 */
package com.cyvator.serialno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SerialNoTest {

    @Test
    public void writesAndReadsTheBoardAndProductSerials() {
        SerialNo sn = new SerialNo();
        // One string carries both serials, board first, split at the semicolon.
        assertTrue(sn.writeSN("B123;P456"));
        assertEquals("B123;P456", sn.readSN());
        // Writing only the product serial keeps the stored board serial.
        assertTrue(sn.writeSN(SerialNo.PRODUCT_SN, "P789"));
        assertEquals("B123", sn.readSN(SerialNo.BOARD_SN));
        assertEquals("P789", sn.readSN(SerialNo.PRODUCT_SN));
    }

    @Test
    public void readSnKeepsEachSerialInItsPlace() {
        SerialNo sn = new SerialNo();
        // Both properties emptied so the read starts from nothing.
        SystemProperties.set(SerialNo.PROP_BOARD_SN, "");
        SystemProperties.set(SerialNo.PROP_PRODUCT_SN, "");
        // With both serials empty, the pair reads as null, not ";".
        assertNull(sn.readSN());
        // An empty board part is accepted and kept empty in its place.
        assertTrue(sn.writeSN(";P456"));
        assertEquals(";P456", sn.readSN());
        // An empty product part is refused, and the stored pair stays as it was.
        assertFalse(sn.writeSN("B123;"));
        assertEquals(";P456", sn.readSN());
    }

    /** Plays the serial server on loopback: takes the request, answers with the given reply. */
    private static CompletableFuture<String> serve(ServerSocket server, String reply) {
        // Runs on a pool thread so the test thread is free to connect as the client.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket client = server.accept()) {
                // Reads exactly as many bytes as the request frame has, then replies.
                byte[] request = new byte["*#RequestCode*#".length()];
                new DataInputStream(client.getInputStream()).readFully(request);
                client.getOutputStream().write(reply.getBytes());
                return new String(request);
            } catch (IOException e) {
                // A failure becomes the returned text, so the assertion on the request shows it.
                return e.toString();
            }
        });
    }

    @Test
    public void requestSnAsksTheSerialServer() throws Exception {
        // Binds the port that requestSN dials, on loopback only, with a backlog of one.
        try (ServerSocket server = new ServerSocket(SerialNo.SERVERPORT, 1, InetAddress.getByName("127.0.0.1"))) {
            // Accept gives up after 5 s, so a client that never connects can't hang the test.
            server.setSoTimeout(5000);
            CompletableFuture<String> request = serve(server, "*#CodeSN0042*#");
            SerialNo.SerialNumber got = new SerialNo().requestSN("127.0.0.1");
            assertEquals("*#RequestCode*#", request.get());
            assertEquals(0, got.error);
            // The reply "*#CodeSN0042*#" yields "SN0042" once its framing is taken off.
            assertEquals("SN0042", got.strSN);
        }
    }

    @Test
    public void requestSnGivesAnErrorCodeWithoutASerial() throws Exception {
        try (ServerSocket server = new ServerSocket(SerialNo.SERVERPORT, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            serve(server, "*#Busy*#");
            // A reply not in the Code form gives -1 and no serial.
            assertEquals(-1, new SerialNo().requestSN("127.0.0.1").error);
        }
        // The server is closed by now, so the connection fails with the socket error code.
        assertEquals(SerialNo.ERR.CREATE_SOCKET, new SerialNo().requestSN("127.0.0.1").error);
    }

    @Test
    public void requestSnGivesUpOnASilentServer() throws Exception {
        try (ServerSocket server = new ServerSocket(SerialNo.SERVERPORT, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            CompletableFuture<Integer> error =
                    CompletableFuture.supplyAsync(() -> new SerialNo().requestSN("127.0.0.1").error);
            try (Socket client = server.accept()) { // takes the request, never answers
                // The server stays silent, so requestSN must give up with a nonzero error within 5
                // s.
                assertNotEquals(0, (int) error.get(5, TimeUnit.SECONDS));
            }
        }
    }
}
