package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
                // one unmasked text frame (0x81) of length 10 ("\n")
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
        // closing again is no error
        assertEquals(0, replies(send("WEBSOCKET", "close", "{" + socket + "}")).size());
    }

    @Test
    public void framesSplitOrJoinedAcrossReadsAndARefusedUpgrade() throws Exception {
        char[] big = new char[2000];
        Arrays.fill(big, 'x');
        // in one write: the answer, a short frame, a frame longer than one read and another short one
        String frames = "\u0081\u0003one\u0081\u007e\u0007\u00d0" + new String(big) + "\u0081\u0003two";
        int open = send("WEBSOCKET", "open", "{\"url\":\"ws://127.0.0.1:" + serve(local(),
                "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n" + frames) + "\"}");
        List<String> replies = replies(open, 4, 10000);
        assertEquals("one", new JSONObject(replies.get(1)).getString("msg"));
        assertEquals(new String(big), new JSONObject(replies.get(2)).getString("msg"));
        assertEquals("two", new JSONObject(replies.get(3)).getString("msg"));
        send("WEBSOCKET", "close", "{\"socketID\":\"" + new JSONObject(replies.get(0)).getString("socketID") + "\"}");

        int refused = send("WEBSOCKET", "open", "{\"url\":\"ws://127.0.0.1:"
                + serve(local(), "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n") + "\"}");
        assertEquals("websocket upgrade refused: HTTP/1.1 404 Not Found",
                new JSONObject(reply(refused, 10000)).getString("error"));
    }

    @Test
    public void secureOpenChecksTheHostName() throws Exception {
        // a certificate for localhost alone, trusted here
        File store = File.createTempFile("wss", ".p12");
        store.delete();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ws", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        // set before any TLS context takes the default trust, which it then keeps for this JVM
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            String answer = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n";
            JSONObject named = callJson("WEBSOCKET", "open", "{\"url\":\"wss://localhost:"
                    + serve(tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1")), answer) + "\"}");
            send("WEBSOCKET", "close", "{\"socketID\":\"" + named.getString("socketID") + "\"}");
            // the same certificate reached as 127.0.0.1, which it does not name
            assertTrue(callJson("WEBSOCKET", "open", "{\"url\":\"wss://127.0.0.1:"
                    + serve(tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1")), answer) + "\"}").has("error"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            store.delete();
        }
    }

    private static ServerSocket local() throws Exception {
        return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    /** Serves one client: reads its upgrade request, writes answer in one write, holds the connection until the client ends it. */
    private static int serve(ServerSocket server, String answer) throws Exception {
        server.setSoTimeout(10000);
        new Thread(() -> {
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                s.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                StringBuilder request = new StringBuilder();
                while (!request.toString().endsWith("\r\n\r\n")) {
                    request.append((char) in.readByte());
                }
                s.getOutputStream().write(answer.getBytes("ISO-8859-1"));
                in.read();
            } catch (Exception e) {
                // the test fails on what the host did not answer
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    public void openWithoutUrlAnswersError() throws Exception {
        assertTrue(callJson("WEBSOCKET", "open", "{}").has("error"));
    }
}
