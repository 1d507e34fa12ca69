/*
 * Implements a small WebSocket client over a plain or TLS socket. The constructor turns a ws:/wss:
 * URL into host, port and request path. open() runs a Listener on the given executor, which
 * connects, writes the upgrade request and then reads in 1024-byte chunks. Each chunk is appended
 * to pending, and receiveData first waits for the full handshake answer, reporting onOpen on
 * status 101, then cuts out every complete frame and passes its payload to onData. send() writes
 * text as one masked frame. After the connection is up, a peer close reports onClose, while
 * close() clears the Listener's run flag first and so reports neither onError nor onClose.
 */
package com.zallelix.xcahost.module.websocket;

import android.util.Log;

import com.zallelix.xcahost.util.Base64;
import com.zallelix.xcahost.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class XCWebSocket {
    /**
     * Filled by startHandshake with path, host and a fresh key. Version 13 is the standard
     * protocol version, and the empty line ends the request.
     */
    private static String HANDSHAKE_REQ = "GET %s HTTP/1.1\r\n" +
            "Upgrade: websocket\r\n" +
            "Connection: keep-alive, Upgrade\r\n" +
            "Origin: null\r\n" +
            "Host: %s\r\n" +
            "Sec-WebSocket-Key: %s\r\n"+
            "Sec-WebSocket-Version: 13\r\n\r\n";

    private String protocol = null;
    private String host = null;
    private String path = null;
    private int port = 0;
    private Socket socket = null;
    private OutputStream os = null;
    private InputStream is = null;
    private int callbackID;
    private String socketID;
    private XCWebSocketListener listener;
    private Listener socketListener = null;
    private boolean handshakeDone = false;
    // bytes read but not yet handled: an unfinished handshake answer or frame
    private byte[] pending = new byte[0];

    public String getSocketID(){
        return socketID;
    }

    public void setSocketID(String socketID) {
        this.socketID = socketID;
    }

    public int getCallbackID(){
        return callbackID;
    }

    public void setCallbackID(int callbackID) {
        this.callbackID = callbackID;
    }

    public XCWebSocketListener getListener(){
        return listener;
    }

    public void setListener(XCWebSocketListener listener){
        this.listener = listener;
    }

    /**
     * For a ws: URL with no port, path "/chat" and query "x=1", this yields port 80 and path
     * "/chat?x=1". An empty path becomes "/".
     */
    public XCWebSocket(String url) throws MalformedURLException {
        if(url.startsWith("wss:")) {
            // java.net.URL has no handler for ws or wss, so the scheme is swapped for http or
            // https only to parse the rest.
            url = url.replace("wss:", "https:");
            protocol = "wss:";
        } else if(url.startsWith("ws:")) {
            url = url.replace("ws:", "http:");
            protocol = "ws:";
        }

        URL uri = new URL(url);

        // For any other scheme, getProtocol gives the name without a colon, e.g. "http".
        if(protocol == null)
            protocol = uri.getProtocol();

        host = uri.getHost();
        port = uri.getPort();
        path = (uri.getPath().isEmpty() ? "/" : uri.getPath()) + (uri.getQuery() == null ? "" : "?" + uri.getQuery());

        if(protocol != null) {
            // Only the exact value "wss:" defaults to 443; every other protocol defaults to 80.
            if (port <= 0) {
                if (protocol.equalsIgnoreCase("wss:"))
                    port = 443;
                else
                    port = 80;
            }
        }
    }

    public interface XCWebSocketListener {
        public void onOpen(XCWebSocket ws) throws Exception;
        public void onData(XCWebSocket ws, byte[] data) throws Exception;
        public void onError(XCWebSocket ws, Throwable error) throws Exception;
        public void onClose(XCWebSocket ws) throws Exception;
    }

    /**
     * Returns at once. The connect and the handshake run on an executor thread, and their outcome
     * arrives through the listener.
     */
    public void open(Executor executor) throws Exception{
        socketListener = new Listener();
        executor.execute(socketListener);
    }

    /**
     * Problems are reported to the listener, not thrown: a null message, a socket not yet created
     * by the Listener thread, or a failed write. A non-null socket does not mean the handshake has
     * finished.
     */
    public void send(String msg) throws Exception{
        if(msg == null) {
            if(listener != null)
                listener.onError(this, new IllegalArgumentException("websocket is not open"));
            return;
        } else if(socket == null) {
            if(listener != null)
                listener.onError(this, new IllegalStateException("websocket is not open"));
            return;
        }
        try {
            writeData(encodeWSData(msg.getBytes("UTF-8")));
        } catch (IOException e) {
            if(listener != null)
                listener.onError(this, e);
        }
    }

    /**
     * Errors while closing are dropped. Nulling socket makes later send() calls report "websocket
     * is not open".
     */
    public void close() {
        try {
            if(socketListener != null)
                socketListener.run.set(false);
            if(os != null)
                os.close();
            if(is != null)
                is.close();
            if(socket != null)
                socket.close();
        } catch (IOException e) {
        } finally {
            socket = null;
            socketListener = null;
        }
    }

    private void startHandshake() throws UnsupportedEncodingException, IOException {
        byte[] nonce = new byte[16];
        new Random().nextBytes(nonce);
        // 16 random bytes in Base64 form the Sec-WebSocket-Key.
        String key = Base64.encodeToString(nonce, false);
        String reqStr = String.format(HANDSHAKE_REQ, path, host, key);
        writeData(reqStr.getBytes("UTF-8"));
    }

    private void writeData(byte[] data) throws IOException {
        // The output stream is fetched on the first write and reused after that.
        if(os == null)
            os = socket.getOutputStream();
        os.write(data);
    }

    private void receiveData(byte[] data, int length) throws Exception {
        // A read may end mid-header or mid-frame, so every chunk is added to pending and handled
        // from there.
        pending = Arrays.copyOf(pending, pending.length + length);
        System.arraycopy(data, 0, pending, pending.length - length, length);
        if(!handshakeDone) {
            // ISO-8859-1 maps each byte to exactly one char, so the index found in the string is
            // also the byte offset into pending.
            int end = new String(pending, "ISO-8859-1").indexOf("\r\n\r\n");
            if(end < 0)
                return;
            String response = new String(pending, 0, end, "ISO-8859-1").trim();
            // Bytes after the empty line may already be the first frame, so they stay in pending.
            pending = Arrays.copyOfRange(pending, end + 4, pending.length);
            // (?s) lets .* span the header lines. Only the status code is checked, e.g. "HTTP/1.1
            // 101 Switching Protocols" passes.
            if (response.matches("(?s)HTTP/\\S+ 101\\b.*")) {
                // response of handshake
                handshakeDone = true;
                if(listener != null)
                    listener.onOpen(this);
            } else {
                close();
                if(listener != null)
                    listener.onError(this, new IOException("websocket upgrade refused: " + response.split("\r\n")[0]));
                return;
            }
        }
        int size;
        // Loops because one read can hold several frames. It stops when the header is incomplete
        // (-1) or the frame's tail has not arrived, leaving those bytes for the next read.
        // Example: 9 pending bytes starting 0x81 0x05 give size 7, so one payload is passed on and
        // 2 bytes remain.
        while((size = frameLength(pending)) > 0 && size <= pending.length) {
            byte[] entityData = Arrays.copyOf(pending, size);
            pending = Arrays.copyOfRange(pending, size, pending.length);
            entityData = decodeWSData(entityData);
            if(listener != null)
                listener.onData(this, entityData);
        }
    }

    // length of the whole frame that data starts with, or -1 while its header is incomplete
    private int frameLength(byte[] data) {
        if(data.length < 2)
            return -1;
        // The low 7 bits of the second byte are the payload length or a 126/127 escape. E.g. 126
        // followed by 0x01 0x00 gives 4 + 256 = 260 bytes, and 0x05 gives 2 + 5 = 7. The total is
        // header plus payload, with no mask key counted.
        switch(data[1] & 0x7F) {
            case 126:
                return data.length < 4 ? -1 : 4 + ((data[2] & 255) << 8 | (data[3] & 255));
            case 127:
                return data.length < 10 ? -1 : 10 + (int) ByteBuffer.wrap(data, 2, 8).getLong();
            default:
                return 2 + (data[1] & 0x7F);
        }
    }

    /**
     * Builds one client frame: the header, a fresh 4-byte mask key, then the payload XORed with
     * that key. The extra 6, 8 or 14 bytes are header plus mask. E.g. a 5-byte payload makes an
     * 11-byte frame, and a 200-byte payload makes a 208-byte frame with bytes 2..3 set to 0x00
     * 0xC8.
     */
    private byte[] encodeWSData(byte[] data) {
        byte[] fullData = null;
        int offset = 0;
        if(data.length <= 125) {
            fullData = new byte[data.length + 6];
            // 0x80 sets the mask bit on top of the 7-bit length.
            fullData[1] = (byte)(0x80 + data.length);
            offset = 2;
        } else if(data.length <= 65535) {
            fullData = new byte[data.length + 8];
            // -2 is 0xFE: the mask bit plus 126, the 16-bit length escape.
            fullData[1] = (byte)-2;
            fullData[2] = (byte)(data.length >> 8 & 255);
            fullData[3] = (byte)(data.length & 255);
            offset = 4;
        } else {
            fullData = new byte[data.length + 14];
            // -1 is 0xFF: the mask bit plus 127, the 64-bit length escape. The top four length
            // bytes are zero for any int length.
            fullData[1] = (byte)-1;
            fullData[2] = (byte)((long) data.length >> 56 & 255);
            fullData[3] = (byte)((long) data.length >> 48 & 255);
            fullData[4] = (byte)((long) data.length >> 40 & 255);
            fullData[5] = (byte)((long) data.length >> 32 & 255);
            fullData[6] = (byte)(data.length >> 24 & 255);
            fullData[7] = (byte)(data.length >> 16 & 255);
            fullData[8] = (byte)(data.length >> 8 & 255);
            fullData[9] = (byte)(data.length & 255);
            offset = 10;
        }
        // -127 is 0x81: final fragment with the text opcode.
        fullData[0] = (byte)-127;
        byte[] mask = new byte[4];
        Random random = new Random();
        random.nextBytes(mask);
        for(int i = 0; i < 4; i++) {
            fullData[offset++] = mask[i];
        }
        for(int i = 0; i < data.length; i++) {
            // Byte i is XORed with mask[i % 4], as the protocol requires for frames sent by a
            // client.
            fullData[offset++] = (byte)(data[i] ^ mask[i % 4]);
        }
        return fullData;
    }
    /**
     * Skips the header using the same length escapes as frameLength and returns the rest of the
     * frame unchanged. E.g. a 7-byte frame with length byte 0x05 yields its last 5 bytes.
     */
    private byte[] decodeWSData(byte[] fullData) {
        byte[] data = null;
        int offset = 0;
        switch(fullData[1] & (byte)0x7F) {
            case (byte)126: {
                byte i1 = fullData[2];
                byte i2 = fullData[3];
                offset = 4;
                break;
            }
            case (byte)127: {
                offset = 10;
                break;
            }
            default: {
                offset = 2;
            }
        }
        data = new byte[fullData.length - offset];
        System.arraycopy(fullData, offset, data, 0, data.length);
        return data;
    }

    private class Listener implements Runnable {
        /**
         * False until the connect and the handshake request succeed. close() clears it, so the
         * read loop ends without reporting anything.
         */
        private AtomicBoolean run = new AtomicBoolean(false);
        @Override
        public void run() {
            try {
                if(protocol.equalsIgnoreCase("wss:")) {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null arguments select the default key managers, trust managers and random
                    // source.
                    sslContext.init(null, null, null);
                    SSLSocketFactory sf = sslContext.getSocketFactory();
                    SSLSocket sslSocket = (SSLSocket) sf.createSocket(host, port);
                    SSLParameters sslParameters = sslSocket.getSSLParameters();
                    // HTTPS endpoint identification makes the TLS handshake check the server
                    // certificate against host.
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    sslSocket.setSSLParameters(sslParameters);
                    socket = sslSocket;
                } else {
                    socket = new Socket(host, port);
                }
                socket.setKeepAlive(true);
                startHandshake();
            } catch (Exception e) {
                // A failed connect or handshake write closes the socket and reports onError, and
                // the read loop never starts.
                close();
                if(listener != null) {
                    try {
                        listener.onError(XCWebSocket.this, e);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                return;
            }
            run.set(true);
            while(run.get()) {
                try {
                    if(is == null)
                        is = socket.getInputStream();
                    int count = 0;
                    byte[] data = new byte[1024];
                    do {
                        // Blocks until bytes arrive. -1 means the peer ended the stream.
                        count = is.read(data);
                        if(count == -1) {
                            break;
                        }
                        try {
                            Log.d("XCAHost", socketID + " receive data " + Util.toHex(data, 0, count));
                            receiveData(data, count);
                        } catch (Exception e) {
                            // A failure while handling one chunk is only printed, and reading goes
                            // on.
                            e.printStackTrace();
                        }
                    } while(true);
                    Log.d("XCAHost", socketID + " inputstream closed");
                    // run is still true here only when the peer closed the stream. Clearing it
                    // first makes onClose fire once, and a local close() has already cleared it,
                    // so nothing is reported then.
                    if(run.get()) {
                        run.set(false);
                        try {
                            close();
                            if(listener != null)
                                listener.onClose(XCWebSocket.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }catch (SocketTimeoutException e) {
                } catch (IOException e) {
                    // After a local close() the socket error that ends the read is expected and
                    // goes unreported.
                    if(run.get() && listener != null) {
                        try {
                            listener.onError(XCWebSocket.this, e);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    close();
                    break;
                }
            }
        }
    }
}
