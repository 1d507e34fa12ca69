/*
 * Tests the MJPEG module against a small local HTTP server thread that answers with a
 * multipart/x-mixed-replace stream repeating one 7-byte JPEG every 50 ms. Through the bridge,
 * buildSocket returns a clientID and getMjpegFile writes the latest frame to a file whose bytes
 * must equal the sent JPEG. After close, the server's writes must fail. Driving XCMjpegSocket
 * directly, a first fetch against a server that answers 500 gets that status as an error, and the
 * next fetch connects again and gets a frame. A buildSocket without a url answers an error.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallelix.xcahost.module.mjpeg.XCMjpegHandler;
import com.zallelix.xcahost.module.mjpeg.XCMjpegSocket;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MjpegTest extends BridgeTestBase {
    /**
     * The frame begins with the JPEG start-of-image marker FF D8 and ends with the end-of-image
     * marker FF D9, with three filler bytes between.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    @Test
    public void buildSocketGetFileAndClose() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        final CountDownLatch closed = new CountDownLatch(1);
        new Thread(() -> {
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                // The request is read once and ignored; the server answers the same way to any
                // path.
                s.getInputStream().read(new byte[4096]);
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=f\r\n\r\n".getBytes());
                try {
                    // 300 frames at 50 ms each keep the stream going for about 15 seconds, long
                    // enough for close to happen mid-stream.
                    for (int i = 0; i < 300; i++) {
                        out.write(("--f\r\nContent-Type: image/jpeg\r\nContent-Length: " + JPEG.length + "\r\n\r\n").getBytes());
                        out.write(JPEG);
                        out.write("\r\n".getBytes());
                        Thread.sleep(50);
                    }
                } catch (IOException e) {
                    closed.countDown();
                }
            } catch (Exception e) {
                // the test fails on what the peer did not see
            }
        }).start();

        // The clientID is wrapped once as a JSON member and reused in the getMjpegFile and close
        // calls.
        String client = "\"clientID\":\"" + callJson("MJPEG", "buildSocket",
                "{\"url\":\"http://127.0.0.1:" + server.getLocalPort() + "/\"}").getString("clientID") + "\"";
        JSONObject got = callJson("MJPEG", "getMjpegFile", "{" + client + "}");
        assertArrayEquals(JPEG, Files.readAllBytes(new File(got.getString("file")).toPath()));
        send("MJPEG", "close", "{" + client + "}");
        assertTrue(closed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void fetchAfterAFailedStreamGetsTheRestartedStreamsFrame() throws Exception {
        // The backlog is two because the socket connects twice in turn, once to the failing answer
        // and once to the working stream.
        final ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        new Thread(() -> {
            try (ServerSocket ss = server) {
                try (Socket s = ss.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    Thread.sleep(300); // the fetch waits for a frame by then
                    s.getOutputStream().write("HTTP/1.0 500 Internal Server Error\r\n\r\n".getBytes());
                }
                try (Socket s = ss.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=f\r\n\r\n".getBytes());
                    for (int i = 0; i < 300; i++) {
                        out.write(("--f\r\nContent-Type: image/jpeg\r\nContent-Length: " + JPEG.length + "\r\n\r\n").getBytes());
                        out.write(JPEG);
                        out.write("\r\n".getBytes());
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // the test fails on what the socket did not get
            }
        }).start();

        // Built directly with the handler singleton, so the test picks the callback ids that
        // replies are read back under.
        XCMjpegSocket socket = new XCMjpegSocket("http://127.0.0.1:" + server.getLocalPort() + "/", null, null, XCMjpegHandler.getInstance());
        File file = new File(activity.getCacheDir(), "frame.jpg");
        // The first fetch meets the 500 answer and reports it on callback 900001 as "http response
        // status:500".
        socket.getJpegFile(file, 900001, false);
        assertEquals("http response status:500", new JSONObject(reply(900001, 10000)).getString("error"));
        // Fetching again on the same socket object makes it connect anew, this time to the second
        // accepted connection, which streams frames.
        socket.getJpegFile(file, 900002, false);
        assertEquals(file.getAbsolutePath(), new JSONObject(reply(900002, 10000)).getString("file"));
        assertArrayEquals(JPEG, Files.readAllBytes(file.toPath()));
        socket.close();
    }

    @Test
    public void buildSocketWithoutUrlAnswersError() throws Exception {
        assertTrue(callJson("MJPEG", "buildSocket", "{}").has("error"));
    }
}
