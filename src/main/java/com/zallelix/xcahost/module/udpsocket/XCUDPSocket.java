package com.zallelix.xcahost.module.udpsocket;

import java.io.IOException;

/**
 * Defines UDP socket in xcahost UDP Socket module
 * 
 *
 */
public interface XCUDPSocket {
    /**
     * Module name passed to callJsFunc with every reply from the UDP module. XCUDPSocketImpl.bind
     * passes the same text "udpsocket" as a literal, so both must stay equal.
     */
    public static final String modName = "udpsocket";

    /**
     * Resets call back id
     * 
     * @param callbackID
     */
    public void setCallbackID(int callbackID);

    /**
     * Invokes 'bind' to bind the socket at underlying OS system
     * 
     * @throws IOException
     */
    public void bind() throws IOException;

    /**
     * Sends message to specific IP:port
     * 
     * @param address: IP address to send
     * @param port: port of the address
     * @param msg: string msg to send
     * @throws IOException
     */
    public void send(String address, String port, String msg) throws IOException;

    /**
     * Sends binary to specific IP:port
     * 
     * @param address: IP address to send
     * @param port: port of the address
     * @param msg: binary msg to send
     * @throws IOException
     */
    public void send(String address, String port, byte[] msg) throws IOException;

    /**
     * Closes a connection
     * 
     * @throws IOException
     */
    public void close() throws IOException;

    /**
     * Returns socket id
     */
    public String getSocketID();
}
