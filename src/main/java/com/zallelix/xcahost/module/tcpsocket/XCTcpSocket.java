/*
 * Wraps one TCP client connection whose connect and read loop run as the inner Listener on a
 * caller-supplied Executor, and reports every event through XCTcpSocketListener. connect starts
 * the Listener, which connects within the timeout, calls onOpen, then blocks on reads and hands
 * each chunk to onData as a fresh array. The same timeout also bounds each read; a read timeout
 * produces onTimeout and reading continues. end clears the run flag and closes the socket to
 * unblock the read, after which the Listener releases the streams and calls onClose. The socket
 * fields are shared between the caller's thread and the executor thread.
 */
package com.zallelix.xcahost.module.tcpsocket;

import android.util.Log;

import com.zallelix.xcahost.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class XCTcpSocket {
    private String host;
    private int port;
    /**
     * Milliseconds, used both for the connect attempt and for every read; 0 waits forever in both.
     */
    private int timeout = 5000;
    private String encoding = "utf8";
    /**
     * Appears only in log lines in this class.
     */
    private String socketID;
    private int callbackID;

    private Socket socket;
    private OutputStream os;
    private InputStream is;
    private Listener socketListener;
    private XCTcpSocketListener listener;

    public XCTcpSocket(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getSocketID() {
        return socketID;
    }

    public void setSocketID(String socketID) {
        this.socketID = socketID;
    }

    public int getCallbackID() {
        return callbackID;
    }

    public void setCallbackID(int callbackID) {
        this.callbackID = callbackID;
    }

    public XCTcpSocketListener getListener() {
        return listener;
    }

    public void setListener(XCTcpSocketListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while a socket exists, so repeated calls start one Listener; after a failed
     * connect or end the socket is null again and a new attempt can begin.
     */
    public void connect(Executor executor) {
        if (socket == null) {
            socket = new Socket();
            socketListener = new Listener();
            executor.execute(socketListener);
        }
    }

    /**
     * Writes synchronously on the calling thread; before the connection is made getOutputStream
     * throws an IOException, which is reported through onError. Null data or no socket is ignored.
     */
    public void write(byte[] data) {
        if (data == null || socket == null) {
            return;
        }
        try {
            if (os == null) {
                os = socket.getOutputStream();
            }
            os.write(data);
        } catch (IOException e) {
            if (listener != null) {
                try {
                    listener.onError(this, e);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void end() {
        // With no socket there is no read loop to stop, so cleanup and onClose happen here on the
        // caller's thread.
        if (socket == null) {
            close();
            if (listener != null) {
                try {
                    listener.onClose(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        if (socket != null) {
            if (socketListener != null) {
                // The flag is cleared before closing so the read loop treats the exception caused
                // by the close as a requested stop and reports neither error nor timeout.
                socketListener.run.set(false);
            }
            try {
                // Closing makes the blocked read in the Listener throw, which ends its loop; the
                // Listener then runs its own cleanup and calls onClose.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        close();
    }

    private void receiveData(byte[] orgData, int length) throws Exception {
        // The read buffer is reused for the next read, so exactly length bytes are copied out; a
        // read of 3 bytes yields a 3-byte array.
        byte[] dst = new byte[length];
        System.arraycopy(orgData, 0, dst, 0, length);
        if (listener != null) {
            listener.onData(this, dst);
        }
    }

    /**
     * Closing either stream of a java.net socket also closes the socket; nulling socket and
     * socketListener lets connect start over.
     */
    private void close() {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = null;
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            os = null;
        }
        socketListener = null;
        socket = null;
    }

    private class Listener implements Runnable {
        /**
         * True only while the read loop should keep going; end sets it false from another thread.
         */
        private AtomicBoolean run = new AtomicBoolean(false);

        @Override
        public void run() {
            try {
                // Connecting here on the executor thread lets connect return at once to its
                // caller.
                socket.setSoTimeout(timeout);
                SocketAddress address = new InetSocketAddress(host, port);
                socket.connect(address, timeout);
            } catch (SocketTimeoutException ste) { //connect timeout
                if (listener != null) {
                    try {
                        listener.onTimeout(XCTcpSocket.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Clearing socket lets a later connect try again.
                socket = null;
                return;
            } catch (Exception e) { //connect error
                if (listener != null) {
                    try {
                        listener.onError(XCTcpSocket.this, e);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                socket = null;
                return;
            }
            if (listener != null) {
                try {
                    listener.onOpen(XCTcpSocket.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            run.set(true);
            while (run.get()) { //receive data
                try {
                    if (is == null) {
                        is = socket.getInputStream();
                    }
                    // Up to 10240 bytes per read; a fresh buffer is made only when the outer loop
                    // restarts after a read timeout.
                    byte[] data = new byte[10240];
                    int length = -1;
                    // read returns -1 when the peer closes its side, which ends the loop without
                    // an error callback.
                    while ((length = is.read(data)) != -1) {
                        try {
                            Log.d("XCAHost", socketID + " receive data " + Util.toHex(data, 0, length));
                            receiveData(data, length);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("XCAHost", socketID + " inputstream closed");
                    break;
                } catch (SocketTimeoutException e) { //read timeout
                    // A read timeout with run still true is reported and reading resumes on the
                    // same stream; after end it just stops.
                    if (run.get()) {
                        if (listener != null) {
                            try {
                                listener.onTimeout(XCTcpSocket.this);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    // Other failures are reported only when no stop was requested, and they always
                    // end the loop.
                    if (run.get()) {
                        if (listener != null) {
                            try {
                                listener.onError(XCTcpSocket.this, e);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    break;
                }
            }
            run.set(false);
            if (socketListener != null && socketListener != this) {
                return; // a later connect() owns the socket fields now
            }
            try {
                // Reached after a remote close, a read failure or end, so in each of these cases
                // onClose arrives on the executor thread.
                close();
                if (listener != null) {
                    listener.onClose(XCTcpSocket.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each method may throw; every call site catches and prints the exception, so a failing
     * listener cannot stop the read loop. Calls come from the executor thread, except onError from
     * write and onClose from end when there is no socket.
     */
    public interface XCTcpSocketListener {
        void onOpen(XCTcpSocket socket) throws Exception;

        void onError(XCTcpSocket socket, Throwable error) throws Exception;

        void onTimeout(XCTcpSocket socket) throws Exception;

        void onClose(XCTcpSocket socket) throws Exception;

        void onData(XCTcpSocket socket, byte[] data) throws Exception;
    }
}
