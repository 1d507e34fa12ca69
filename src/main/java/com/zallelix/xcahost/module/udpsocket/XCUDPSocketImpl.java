/*
 * Wraps a DatagramSocket for the UDP module. bind opens it on the given port or an OS-chosen one,
 * uses the actual local port as the socket ID, and starts a daemon thread that receives datagrams
 * and forwards each one to JavaScript under callbackID. send transmits UTF-8 text or raw bytes and
 * records in isBinary which kind was sent last. The receive thread reads that flag to decide
 * whether incoming data is reported as hex or decoded as text. close stops the receive loop and
 * closes the socket, which interrupts the pending receive so the thread can exit.
 */
package com.zallelix.xcahost.module.udpsocket;

import android.util.Log;

import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of UDP Socket of udp socket module.
 * <p>
 */
public class XCUDPSocketImpl implements XCUDPSocket {
    /**
     * Null before the first bind and after close. The receive thread reads it on every loop
     * iteration.
     */
    protected DatagramSocket socket = null;

    // socket 端口
    private int port;

    // call back 函数id
    private int callbackID;

    // call back 回调
    private WeakReference<ModuleCallback> callback;

    // socketID
    private String socketID;

    // UDP侦听线程
    private UdpSocketMonitorRunnable udpSocketMonitor;

    // UDP侦听线程
    private Thread udpSocketMonitorThread;

    // 是否为二进制数据发送
    private boolean isBinary;

    /**
     * Consructor
     * 
     * @param port: UDP 绑定端口
     * @param callbackID: call back 函数id
     * @param callback: call back 回调
     */
    public XCUDPSocketImpl(String port, int callbackID, ModuleCallback callback) {
        // Null or the text "null" (in any case) means port 0, which lets the OS choose at bind.
        // Non-numeric text such as "abc" makes Integer.valueOf throw NumberFormatException.
        if(port == null || port.equalsIgnoreCase("null")){
            this.port = 0;
        }else{
            this.port = Integer.valueOf(port);
        }
        // Only negative ports are rejected here; 0 is accepted.
        if (this.port < 0) {
            throw new IllegalArgumentException("port " + port + " is negative or zero");
        }
        this.callbackID = callbackID;
        // With a null callback the field stays null, and every notification below is skipped.
        if (callback != null) {
            this.callback = new WeakReference<>(callback);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.udpsocket.XCUDPSocket#setCallbackID(int)
     */
    @Override
    public void setCallbackID(int callbackID) {
        this.callbackID = callbackID;
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.udpsocket.XCUDPSocket#getSocketID()
     */
    @Override
    public String getSocketID() {
        // Null until the first successful bind.
        return socketID;
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.udpsocket.XCUDPSocket#bind()
     */
    @Override
    public void bind() throws IOException {
        // A bound socket is refused. After close the field is null, so the instance can be bound
        // again.
        if (this.socket != null && this.socket.isBound()) {
            throw new IOException("udp socket with port " + this.port + " is already bounded");
        }
        // Discards any earlier socket and receive thread, so at most one receive loop runs for
        // this instance.
        close();
        // Port 0 uses the no-argument constructor, which binds to an ephemeral port chosen by the
        // OS.
        if(this.port > 0){
            this.socket = new DatagramSocket(this.port);
        }else{
            this.socket = new DatagramSocket();
        }
        // The ID is the real local port: "5000" for port 5000, or the OS-chosen port when 0 was
        // given.
        this.socketID = String.valueOf(this.socket.getLocalPort());
        this.socket.setReuseAddress(true);
        this.socket.setBroadcast(true);
        udpSocketMonitor = new UdpSocketMonitorRunnable();
        udpSocketMonitorThread = new Thread(udpSocketMonitor, "UDP_Monitor@" + this.socketID);
        // As a daemon thread, the receive loop does not keep the process alive on its own.
        udpSocketMonitorThread.setDaemon(true);
        udpSocketMonitorThread.start();
        if (this.callback != null) {
            Log.d("XCAHost", String.format(Locale.US, "{socketID:\"%s\"}", this.socketID));
            // The reply is formatted text with an unquoted key, for example {socketID:"5000"}.
            this.callback.get().callJsFunc(this.callbackID, String.format(Locale.US, "{socketID:\"%s\"}", this.socketID), "udpsocket");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.udpsocket.XCUDPSocket#send(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void send(String address, String port, String msg) throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException("udp socket with port " + port + " is already closed");
        }

        byte[] data = msg.getBytes("UTF-8");
        // The receive thread applies this flag to all later incoming packets, so a text send
        // switches replies back to text decoding.
        this.isBinary = false;
        // getByName accepts a host name or a literal IP, and the port string is parsed as an int.
        DatagramPacket udpPacket = new DatagramPacket(data, data.length, InetAddress.getByName(address), Integer.valueOf(port));
        this.socket.send(udpPacket);
        if (this.callback != null) {
            // Each successful send is acknowledged with a null payload.
            this.callback.get().callJsFunc(this.callbackID, null, "udpsocket");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.udpsocket.XCUDPSocket#send(java.lang.String, java.lang.String, byte[])
     */
    @Override
    public void send(String address, String port, byte[] msg) throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException("udp socket with port " + port + " is already closed");
        }
        this.isBinary = true;
        DatagramPacket udpPacket = new DatagramPacket(msg, msg.length, InetAddress.getByName(address), Integer.valueOf(port));
        this.socket.send(udpPacket);
        if (this.callback != null) {
            this.callback.get().callJsFunc(this.callbackID, null, "udpsocket");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.udpsocket.XCUDPSocket#close()
     */
    @Override
    public void close() throws IOException {
        if (this.socket == null) {
            return;
        }

        // The stop flag is set before the socket is closed, so the receive loop treats the
        // resulting IOException as a shutdown and does not print it.
        if (udpSocketMonitor != null) {
            udpSocketMonitor.stop();
            udpSocketMonitor = null;
        }
        if (udpSocketMonitorThread != null) {
            // The reference is dropped without a join; the thread ends on its own once receive
            // fails and runFlag is false.
            udpSocketMonitorThread = null;
        }
        // A socket that is already closed is just dropped.
        if (this.socket.isClosed()) {
            this.socket = null;
            return;
        }
        this.socket.close();
        this.socket = null;
    }

    @Override
    public int hashCode() {
        // Only port takes part, matching equals; two instances created with port 0 are equal even
        // after the OS binds them to different ports.
        final int prime = 31;
        int result = 1;
        result = prime * result + port;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        XCUDPSocketImpl other = (XCUDPSocketImpl) obj;
        if (port != other.port)
            return false;
        return true;
    }

    /**
     * 侦听线程Runnable内部类
     */
    private class UdpSocketMonitorRunnable implements Runnable {

        // 线程停止 flag
        private volatile boolean runFlag = true;

        @Override
        public void run() {
            // The 1024-byte buffer is reused for every packet, and longer datagrams are truncated
            // to it. Lengths always come from getLength, so leftover bytes from an earlier packet
            // are never reported.
            byte[] buff = new byte[1024];
            while (runFlag) {
                // A new packet is created each time because receive shrinks a packet's length to
                // the last datagram's size. Reusing one would truncate later, longer datagrams.
                DatagramPacket dataPacket = new DatagramPacket(buff, buff.length);
                try {
                    socket.receive(dataPacket);
                    String msg = null;
                    JSONArray jsonMsgArray = null;
                    // After a binary send, every received packet is reported as hex.
                    if (isBinary) {
                        msg = Util.toHex(buff, 0, dataPacket.getLength());
                    } else {
                        if (dataPacket.getLength() == 11 && buff[0] == 73 && buff[1] == 68 && buff[2] == 58) {
                            // 11-byte packets starting with "ID:" are reported as a byte array
                            jsonMsgArray = new JSONArray();
                            for (int i = 0; i < 11; i++) {
                                jsonMsgArray.put(buff[i] & 0xFF);
                            }
                        } else { // try treat buff as utf-8 char , otherwise try hex
                            // The check runs on an exact-length copy, so bytes left over from an
                            // earlier, longer packet cannot affect it.
                            if (Util.validateUTF8(Arrays.copyOf(buff, dataPacket.getLength()))) {
                                msg = new String(buff, 0, dataPacket.getLength(), "UTF-8");
                            } else {
                                msg = Util.toHex(buff, 0, dataPacket.getLength());
                            }
                        }
                    }

                    if (callback != null && (msg != null || jsonMsgArray != null)) {
                        JSONObject jsonRes = new JSONObject();
                        if (msg != null) {
                            jsonRes.put("msg", msg);
                        } else if (jsonMsgArray != null) {
                            jsonRes.put("msg", jsonMsgArray);
                        }
                        // The sender's address and port (as a string) are included so JavaScript
                        // can reply to them.
                        jsonRes.put("address", dataPacket.getAddress().getHostAddress());
                        jsonRes.put("port", String.valueOf(dataPacket.getPort()));
                        callback.get().callJsFunc(callbackID, jsonRes.toString(), XCUDPSocket.modName);
                    }

                } catch (IOException e) {
                    // After stop, the IOException from the closed socket is expected; the loop
                    // then re-checks runFlag and exits.
                    if (!runFlag) {
                        continue;
                    }
                    e.printStackTrace();
                } catch (Exception e) {
                    // Other failures, such as JSON errors, are printed and receiving continues.
                    e.printStackTrace();
                }
            }
        }

        /**
         * 停止侦听
         */
        public void stop() {
            // runFlag is volatile, so the receive thread sees this write on its next loop check.
            this.runFlag = false;
        }
    }

}
