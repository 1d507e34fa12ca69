package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebSocketTest extends BridgeTestBase {

    @Test
    public void openSendReceiveClose() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        final String[] received = new String[2];
        final CountDownLatch closed = new CountDownLatch(1);
        new Thread(() -> {
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                s.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                StringBuilder request = new StringBuilder();
                while (!request.toString().endsWith("\r\n\r\n")) {
                    request.append((char) in.readByte());
                }
                Matcher key = Pattern.compile("Sec-WebSocket-Key: (\\S+)").matcher(request);
                key.find();
                received[1] = request.substring(0, request.indexOf("\r\n")) + " " + Base64.getDecoder().decode(key.group(1)).length;
                byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(
                        (key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8"));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(sha1) + "\r\n\r\n").getBytes("UTF-8"));
                in.readByte();
                byte[] mask = new byte[4];
                byte[] payload = new byte[in.readByte() & 0x7f];
                in.readFully(mask);
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                received[0] = new String(payload, "UTF-8");
                // one unmasked text frame (0x81) of length 10 ("\n"), in one write: the host reads a frame per read
                out.write("\u0081\nhello host".getBytes("ISO-8859-1"));
                if (in.read() == -1) {
                    closed.countDown();
                }
            } catch (Exception e) {
                // the test fails on what the peer did not see
            }
        }).start();

        int open = send("WEBSOCKET", "open", "{\"url\":\"ws://127.0.0.1:" + server.getLocalPort() + "?room=7&token=abc\"}");
        String socketID = new JSONObject(reply(open, 10000)).getString("socketID");
        String socket = "\"socketID\":\"" + socketID + "\"";
        assertEquals("{}", call("WEBSOCKET", "send", "{" + socket + ",\"msg\":\"hello peer\"}"));
        List<String> replies = replies(open);
        for (int i = 0; replies.size() < 2 && i < 500; i++, replies = replies(open)) {
            Thread.sleep(20);
        }
        assertEquals("hello host", new JSONObject(replies.get(1)).getString("msg"));
        assertEquals("hello peer", received[0]);
        // no path sends "/", the query goes along, and the key is a 16-byte nonce
        assertEquals("GET /?room=7&token=abc HTTP/1.1 16", received[1]);
        send("WEBSOCKET", "close", "{" + socket + "}");
        assertTrue(closed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void openWithoutUrlAnswersError() throws Exception {
        assertTrue(callJson("WEBSOCKET", "open", "{}").has("error"));
    }
}
