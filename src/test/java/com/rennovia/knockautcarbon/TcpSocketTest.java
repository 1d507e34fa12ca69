package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class TcpSocketTest extends BridgeTestBase {

    @Test
    public void connectWriteReceiveEnd() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            int connectId = send("TCPSOCKET", "connect",
                    "{\"host\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + ",\"encoding\":\"hex\"}");
            String socketID = new JSONObject(reply(connectId, 5000)).getString("socketID");
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                String write = "{\"socketID\":\"" + socketID + "\",";
                send("TCPSOCKET", "write", write + "\"msg\":\"h\u00e9\"}");
                send("TCPSOCKET", "write", write + "\"encoding\":\"hex\",\"msg\":\"01aB\"}");
                send("TCPSOCKET", "write", write + "\"encoding\":\"binary\",\"msg\":[255,0]}");
                byte[] got = new byte[7];
                new DataInputStream(peer.getInputStream()).readFully(got);
                assertArrayEquals(new byte[] {'h', (byte) 0xC3, (byte) 0xA9, 1, (byte) 0xAB, (byte) 0xFF, 0}, got);

                peer.getOutputStream().write(new byte[] {(byte) 0xCA, (byte) 0xFE});
                List<String> replies = replies(connectId, 2, 5000);
                assertEquals("CAFE", new JSONObject(replies.get(1)).getString("msg"));

                send("TCPSOCKET", "end", "{\"socketID\":\"" + socketID + "\"}");
                assertEquals(-1, peer.getInputStream().read());
                assertEquals("{}", replies(connectId, 3, 5000).get(2));
            }
        }
    }

    @Test
    public void unknownSocketAndRefusedConnectAnswerErrors() throws Exception {
        assertTrue(callJson("TCPSOCKET", "write", "{\"socketID\":\"99\",\"msg\":\"x\"}").has("error"));
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        assertTrue(callJson("TCPSOCKET", "connect", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}").has("error"));
    }
}
