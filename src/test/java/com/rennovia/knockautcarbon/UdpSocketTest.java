/*
 * Tests the bridge's UDPSOCKET module against a loopback DatagramSocket peer. Each socket type
 * goes through bind, send, receive and close. A non-UTF-8 datagram and a later text datagram
 * arrive as further replies to the bind call. A second test checks which socket types may bind a
 * port that is already held.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.List;

public class UdpSocketTest extends BridgeTestBase {

    @Test
    public void bindSendReceiveCloseForPlainAndMulticast() throws Exception {
        // Both types go through the same steps, each with a fresh peer on an ephemeral loopback
        // port.
        for (String type : new String[] {"plain", "multicast"}) {
            try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
                // The timeout bounds peer.receive, so a datagram that never comes fails the test
                // instead of hanging it.
                peer.setSoTimeout(5000);
                int bindId = send("UDPSOCKET", "bind", "{\"type\":\"" + type + "\"}");
                String socketID = new JSONObject(reply(bindId, 5000)).getString("socketID");
                JSONObject sent = callJson("UDPSOCKET", "send", "{\"socketID\":\"" + socketID
                        + "\",\"host\":\"127.0.0.1\",\"port\":" + peer.getLocalPort() + ",\"msg\":\"hello\"}");
                assertEquals(socketID, sent.getString("socketID"));

                DatagramPacket got = new DatagramPacket(new byte[100], 100);
                peer.receive(got);
                assertEquals("hello", new String(got.getData(), 0, got.getLength(), "UTF-8"));
                // The datagram's source port must equal socketID, so the bound socket's id is its
                // local port number written as decimal text.
                assertEquals(socketID, String.valueOf(got.getPort()));
                // not UTF-8, so hex; then shorter text, read as text whatever the first left in the buffer
                peer.send(new DatagramPacket(new byte[] {'A', 'B', (byte) 0xFF}, 3, got.getSocketAddress()));
                peer.send(new DatagramPacket(new byte[] {'h', 'i'}, 2, got.getSocketAddress()));
                // bind's socketID, send's null ack, then the two messages
                List<String> replies = replies(bindId, 4, 5000);
                JSONObject first = new JSONObject(replies.get(2));
                // 'A' is 0x41 and 'B' is 0x42, and 0xFF cannot be decoded as UTF-8, so the whole
                // three-byte payload comes back as upper-case hex, "4142FF".
                assertEquals("4142FF", first.getString("msg"));
                assertEquals("127.0.0.1", first.getString("address"));
                // The port is compared as a string, so the reply carries it as text and not as a
                // JSON number.
                assertEquals(String.valueOf(peer.getLocalPort()), first.getString("port"));
                assertEquals("hi", new JSONObject(replies.get(3)).getString("msg"));

                send("UDPSOCKET", "close", "{\"socketID\":\"" + socketID + "\"}");
                // closed, so the port binds again, even without sharing; the JDK frees it once the
                // socket's receiving thread has left
                assertTrue(bindsWithin(Integer.parseInt(socketID), 5000));
            }
        }
    }

    /**
     * Tries a plain bind every 20 ms until the deadline and returns true at the first success;
     * try-with-resources closes that socket at once. It returns false if the port stays taken for
     * timeoutMs, for example about 250 tries over 5000 ms.
     */
    private static boolean bindsWithin(int port, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try (DatagramSocket socket = new DatagramSocket(port)) {
                return true;
            } catch (SocketException e) {
                Thread.sleep(20);
            }
        }
        return false;
    }

    @Test
    public void onlyMulticastSocketsShareAPort() throws Exception {
        // Java's MulticastSocket enables address reuse before binding, so holder keeps the port
        // open to sharing.
        try (MulticastSocket holder = new MulticastSocket(0)) {
            String port = String.valueOf(holder.getLocalPort());
            // A bind with no type is a plain socket, and it must fail on the held port with an
            // error key in its answer.
            assertTrue(callJson("UDPSOCKET", "bind", "{\"port\":" + port + "}").has("error"));
            JSONObject shared = callJson("UDPSOCKET", "bind", "{\"type\":\"multicast\",\"port\":" + port + "}");
            // The shared bind takes the requested port, and its socketID is that port.
            assertEquals(port, shared.getString("socketID"));
            // The bridge socket is closed while holder is still open, before try-with-resources
            // releases holder.
            send("UDPSOCKET", "close", "{\"socketID\":\"" + port + "\"}");
        }
    }
}
