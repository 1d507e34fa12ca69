/*
 * Wraps a MulticastSocket so script code can bind a UDP port, send datagrams and get each reply
 * through a ModuleCallback under one callback id. bind() opens the socket, starts a daemon thread
 * running UdpSocketMonitorRunnable that blocks in receive, and reports the bound port as socketID.
 * Each send acknowledges with a null payload and records whether its payload was text or bytes.
 * The monitor thread reads that isBinary flag to choose how to render every datagram it receives.
 * close() clears the monitor's running flag before closing the socket, so the receive failure this
 * causes is not printed.
 */
package com.zallelix.xcahost.module.udpsocket;

import android.util.Log;

import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class XCUDPSocketMulticastImpl implements XCUDPSocket {
    protected MulticastSocket socket = null;
    private int port;
    private int callbackID;
    private String socketID;

    private UdpSocketMonitorRunnable udpSocketMonitor;
    private Thread udpSocketMonitorThread;
    /**
     * Set by the last send: true after a byte[] send, false after a String send. The monitor
     * thread uses it to pick how each received datagram is turned into the reported msg.
     */
    private boolean isBinary;
    /**
     * Held weakly and left null when the constructor gets no callback, in which case bind, send
     * and the monitor report nothing.
     */
    private WeakReference<ModuleCallback> callback;

    /**
     * A null portStr or the text "null" gives port 0, which makes bind() take a system-chosen
     * port. A non-numeric string makes Integer.valueOf throw NumberFormatException, and a negative
     * number is rejected here.
     */
    public XCUDPSocketMulticastImpl(String portStr,int callbackID,ModuleCallback callback) {
        if(portStr != null && !portStr.equalsIgnoreCase("null"))
            port = Integer.valueOf(portStr);
        else
            port = 0;
        if (port < 0)
            throw new IllegalArgumentException("port " + portStr + " is negative or zero");
        this.callbackID = callbackID;
        if(callback != null)
            this.callback = new WeakReference<ModuleCallback>(callback);
    }

    public void setCallbackID(int callbackID){
        this.callbackID = callbackID;
    }

    public String getSocketID(){
        return socketID;
    }

    /**
     * Refuses a second bind while the current socket is still bound. The close() call that follows
     * discards any leftover monitor and any already closed socket before a new one is made.
     */
    public void bind() throws IOException {
        if(socket != null && socket.isBound())
            throw new IOException("udp socket with port " + port + " is already bounded");
        close();
        if(port > 0)
            socket = new MulticastSocket(port);
        else
            socket = new MulticastSocket();

        // socketID is the port actually bound. With port 0 it is whatever the system picked, for
        // example "50123", not "0".
        socketID = String.valueOf(socket.getLocalPort());

        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        udpSocketMonitor = new  UdpSocketMonitorRunnable();
        // start a monitor thread
        udpSocketMonitorThread = new Thread(udpSocketMonitor);
        udpSocketMonitorThread.setName("UDP_Monitor@" + socketID);
        // Daemon, so the blocking receive loop does not keep the process alive on its own.
        udpSocketMonitorThread.setDaemon(true);
        udpSocketMonitorThread.start();
        if(callback != null) {
            Log.d("XCAHost", String.format(Locale.US, "{socketID:\"%s\"}", socketID));
            // The result is object text with an unquoted key, e.g. {socketID:"50123"}.
            callback.get().callJsFunc(callbackID, String.format(Locale.US, "{socketID:\"%s\"}", socketID), "udpsocket");
        }
    }

    public void send(String dstAddress, String dstPort, String msg) throws IOException{
        if(socket == null || socket.isClosed())
            throw new IOException("udp socket with port " + dstPort + " is already closed");
        // Text mode: replies that are valid UTF-8 will come back as strings rather than through
        // Util.toHex.
        byte[] msgData = msg.getBytes("UTF-8");
        isBinary = false;
        DatagramPacket packet = new DatagramPacket(msgData,msgData.length, InetAddress.getByName(dstAddress),Integer.valueOf(dstPort));
        socket.send(packet);
        if(callback != null) {
            // A null payload serves only as an acknowledgement that the datagram was handed to the
            // socket.
            callback.get().callJsFunc(callbackID, null, "udpsocket");
        }
    }

    public void send(String dstAddress, String dstPort, byte[] msgData) throws IOException{
        if(socket == null || socket.isClosed())
            throw new IOException("udp socket with port " + dstPort + " is already closed");
        // Byte mode: every later reply is passed through Util.toHex, whatever its content.
        isBinary = true;
        DatagramPacket packet = new DatagramPacket(msgData,msgData.length, InetAddress.getByName(dstAddress),Integer.valueOf(dstPort));
        socket.send(packet);
        if(callback != null) {
            callback.get().callJsFunc(callbackID, null, "udpsocket");
        }
    }

    /**
     * Returns at once when no socket exists, so bind() can call it unconditionally.
     */
    public void close() throws IOException{
        if(socket == null) return;
        if(udpSocketMonitor != null) {
            // Clearing the running flag before the socket closes makes the receive failure in the
            // monitor thread count as an ordinary stop rather than an error.
            udpSocketMonitor.stop();
            udpSocketMonitor = null;
        }
        if(udpSocketMonitorThread != null)
            udpSocketMonitorThread = null;

        if(socket.isClosed()){
            socket = null;
            return;
        }
        socket.close();
        socket = null;
    }

    @Override
    public int hashCode() {
        // Only port counts, matching equals. Port 5000 hashes to 31 * 1 + 5000 = 5031, and any two
        // instances created with port 0 are equal even after binding to different system ports.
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
        XCUDPSocketMulticastImpl other = (XCUDPSocketMulticastImpl) obj;

        if (port != other.port)
            return false;
        return true;
    }

    private class UdpSocketMonitorRunnable implements Runnable {
        /**
         * volatile so that stop(), called from another thread, is seen by the loop.
         */
        private volatile boolean running = true;

        @Override
        public void run() {
            // One 1024-byte buffer is reused for every datagram. A longer datagram is cut to 1024
            // bytes by receive.
            final byte data[] = new byte[1024];

            while (running) {
                // A fresh packet on each pass, because receive shrinks a packet's length to the
                // last datagram's size; reusing it would cap later reads at that size.
                DatagramPacket packet = new DatagramPacket(data, data.length);

                try {
                    socket.receive(packet);
                    String msg = null;
                    JSONArray msgArray = null;

                    if (isBinary) {
                        msg = Util.toHex(data,0,packet.getLength());
                    } else {
                        if (packet.getLength() == 11 && data[0] == 'I' && data[1] == 'D' && data[2] == ':') {
                            // an 11-byte reply starting with "ID:" is passed on as its byte values
                            msgArray = new JSONArray();
                            for (int i = 0; i < 11; i++)
                                msgArray.put(data[i] & 0xFF);
                        } else if (Util.validateUTF8(Arrays.copyOf(data, packet.getLength())))
                            msg = new String(data, 0, packet.getLength(), "UTF-8");
                        else
                            msg = Util.toHex(data,0,packet.getLength());
                    }

                    if(callback != null) {
                        if(msg != null || msgArray != null) {
                            JSONObject jsonObject = new JSONObject();
                            if(msg != null)
                                jsonObject.put("msg", msg);
                            else if(msgArray != null)
                                jsonObject.put("msg", msgArray);
                            jsonObject.put("address", packet.getAddress().getHostAddress());
                            jsonObject.put("port", String.valueOf(packet.getPort()));
                            callback.get().callJsFunc(callbackID, jsonObject.toString(), "udpsocket");
                        }
                    }

                } catch (IOException e) {
                    if (this.running) // filter ordinary stopping exception
                        e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        public void stop() {
            running = false;
        }
    }
}
