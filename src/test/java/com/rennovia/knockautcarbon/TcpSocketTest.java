/*
 * Tests the TCPSOCKET module and XCTcpSocket against a local ServerSocket. Through the bridge,
 * connect answers a socketID on its callback id and later uses the same id for received data,
 * given as hex, and for the close. write takes plain text, hex or byte-array messages. Unknown
 * socket ids and refused connections answer errors. Driving XCTcpSocket directly, the last test
 * keeps the old reader thread running past end() and a new connect, and checks that writes still
 * go to the new connection.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallelix.xcahost.module.tcpsocket.XCTcpSocket;

import org.json.JSONObject;
import org.junit.Test;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class TcpSocketTest extends BridgeTestBase {

    @Test
    public void connectWriteReceiveEnd() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            // The connect's "hex" encoding applies to data received, as the later "CAFE" reply
            // shows.
            int connectId = send("TCPSOCKET", "connect",
                    "{\"host\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + ",\"encoding\":\"hex\"}");
            String socketID = new JSONObject(reply(connectId, 5000)).getString("socketID");
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                String write = "{\"socketID\":\"" + socketID + "\",";
                // The three writes give 7 bytes in order: "hé" with no encoding goes out as UTF-8
                // h, C3, A9, hex "01aB" as 01, AB with either letter case, and binary [255,0] as
                // FF, 00.
                send("TCPSOCKET", "write", write + "\"msg\":\"h\u00e9\"}");
                send("TCPSOCKET", "write", write + "\"encoding\":\"hex\",\"msg\":\"01aB\"}");
                send("TCPSOCKET", "write", write + "\"encoding\":\"binary\",\"msg\":[255,0]}");
                byte[] got = new byte[7];
                new DataInputStream(peer.getInputStream()).readFully(got);
                assertArrayEquals(new byte[] {'h', (byte) 0xC3, (byte) 0xA9, 1, (byte) 0xAB, (byte) 0xFF, 0}, got);

                peer.getOutputStream().write(new byte[] {(byte) 0xCA, (byte) 0xFE});
                // Waits for two replies on the connect id: the first carries the socketID, the
                // second the received bytes.
                List<String> replies = replies(connectId, 2, 5000);
                assertEquals("CAFE", new JSONObject(replies.get(1)).getString("msg"));

                send("TCPSOCKET", "end", "{\"socketID\":\"" + socketID + "\"}");
                // After end the peer reads end of stream (-1).
                assertEquals(-1, peer.getInputStream().read());
                // The close is reported as a third reply, an empty JSON object.
                assertEquals("{}", replies(connectId, 3, 5000).get(2));
            }
        }
    }

    @Test
    public void unknownSocketAndRefusedConnectAnswerErrors() throws Exception {
        assertTrue(callJson("TCPSOCKET", "write", "{\"socketID\":\"99\",\"msg\":\"x\"}").has("error"));
        // Binding a server socket and closing it at once yields a port with no listener, so the
        // connect is refused.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        assertTrue(callJson("TCPSOCKET", "connect", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}").has("error"));
    }

    @Test
    public void connectAgainAfterEndKeepsTheNewConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            // timedOut marks the first reader's timeout, release holds that reader until the test
            // lets it go, and opened counts onOpen calls.
            CountDownLatch timedOut = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            Semaphore opened = new Semaphore(0);
            XCTcpSocket socket = new XCTcpSocket("127.0.0.1", server.getLocalPort());
            // The 300 ms read timeout makes the first reader reach onTimeout soon after
            // connecting.
            socket.setTimeout(300);
            socket.setListener(new XCTcpSocket.XCTcpSocketListener() {
                public void onOpen(XCTcpSocket s) { opened.release(); }
                public void onError(XCTcpSocket s, Throwable error) { }
                // the first connection's reader waits here, after its first read timeout, until the second is open
                public void onTimeout(XCTcpSocket s) throws Exception {
                    // Only the first timeout blocks; any later timeout returns at once.
                    if (timedOut.getCount() > 0) {
                        timedOut.countDown();
                        release.await();
                    }
                }
                public void onClose(XCTcpSocket s) { }
                public void onData(XCTcpSocket s, byte[] data) { }
            });
            List<Thread> readers = new ArrayList<>();
            // The executor starts each reader on its own thread and records it, so the test can
            // join the first one.
            Executor executor = task -> {
                Thread reader = new Thread(task);
                readers.add(reader);
                reader.start();
            };
            socket.connect(executor);
            try (Socket first = server.accept()) {
                assertTrue(timedOut.await(5, TimeUnit.SECONDS));
                // end and a fresh connect happen while the first reader is still held inside
                // onTimeout.
                socket.end();
                socket.connect(executor);
                try (Socket second = server.accept()) {
                    // Two opens, one per connection, must arrive within 5 seconds.
                    assertTrue(opened.tryAcquire(2, 5, TimeUnit.SECONDS));
                    release.countDown();
                    // Letting the old reader go and joining it for up to 5 seconds makes it run on
                    // before the write.
                    readers.get(0).join(5000);
                    // The byte written after the old reader has run must reach the second
                    // connection.
                    socket.write(new byte[] {7});
                    second.setSoTimeout(5000);
                    assertEquals(7, second.getInputStream().read());
                }
            }
        }
    }
}
