/*
 * Exposes UDP sockets to JavaScript through a singleton module. callHostFunc dispatches by name to
 * a (String, int) method: bind, send or close. The private bind helper creates either the
 * multicast or the unicast implementation, binds it, and stores it in mSocketMap under the ID the
 * socket reports. send either reuses a socket by ID or binds a new one on an OS-chosen port, then
 * replies with the socket ID under the "udpsocket" module name. close and destroyAll close sockets
 * and drop them from the map.
 */
package com.zallelix.xcahost.module.udpsocket;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * xcahost modules implemenetation
 * 
 *
 */
public class XCUDPSocketHandler implements Module {

    // Static singleton instance
    private static XCUDPSocketHandler instance;

    // Retrieve component only on initialization
    private WeakReference<ModuleCallback> callback;

    // Socket ID as the key
    private Map<String, XCUDPSocket> mSocketMap;

    /**
     * The callback is held weakly, so this handler alone does not keep the ModuleCallback
     * reachable.
     */
    private XCUDPSocketHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
        this.mSocketMap = new HashMap<>();
    }
    
    /**
     * 获取单例实例
     * 
     * @return XCUDPSocketHandler instance
     * @throws IllegalAccessException
     */
    public static XCUDPSocketHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCUDPSocketHandler has not been initialized.");
        }
        return instance;
    }

    /**
     * 初始化
     * 
     * @param callback: 回调
     * @return instance
     */
    public static XCUDPSocketHandler init(ModuleCallback callback) {
        // Each call replaces the singleton, and the new handler starts with an empty socket map.
        instance = new XCUDPSocketHandler(callback);
        return instance;
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.Module#callHostFunc(android.app.Activity, java.lang.String, java.lang.String, int)
     */
    @Override
    public void callHostFunc(Activity activity, String funcName, String jsonArgs, int callbackID) throws Exception {
        // Parameters must be exactly (String, int), so "bind" resolves to the public bind(String,
        // int) and never to the private four-argument overload.
        Method method = getClass().getDeclaredMethod(funcName, new Class<?>[] {
                String.class,
                int.class
        });
        method.invoke(this, jsonArgs, callbackID);
    }

    /**
     * Binds port in a client mode
     * 
     * @param jsonArgs
     * @throws Exception
     */
    public void bind(String jsonArgs, int callbackID) throws Exception {
        Log.d("XCAHost", "XCUDPSocketHandler.bind()");
        String type = null;
        String port = null;
        String socketID = null;
        JSONTokener jsonParser = new JSONTokener(jsonArgs);
        JSONObject arguments = new JSONObject(jsonParser);
        // port is read as text, so a numeric 5000 becomes "5000". The socket implementation parses
        // it back to an int.
        if (arguments.has("port")) {
            if ((port = arguments.optString("port")) == null) {
                int p = arguments.getInt("port");
                if (p >= 0) {
                    port = String.valueOf(p);
                }
            }
        }
        if (arguments.has("type")) {
            type = arguments.getString("type");
        }
        if (arguments.has("socketID")) {
            socketID = arguments.getString("socketID");
        }

        // If socketID names a stored socket, that socket is rebound. Otherwise a new socket is
        // created on the given port.
        bind(type, port, socketID, callbackID);
    }

    /**
     * UDP发送数据
     * 
     * @param jsonArgs
     * @param callbackID
     * @throws Exception
     */
    public void send(String jsonArgs, int callbackID) throws Exception {
        Log.d("XCAHost", "XCUDPSocketHandler.send()");
        String type = null;
        String port = null;
        String address = null;
        String str;
        byte[] msg = null;
        JSONTokener jsonParser = new JSONTokener(jsonArgs);
        JSONObject arguments = new JSONObject(jsonParser);
        // host is required; getString throws JSONException when it is absent.
        address = arguments.getString("host");
        if ((port = arguments.optString("port")) == null) {
            int p = arguments.getInt("port");
            if (p >= 0) {
                port = String.valueOf(p);
            }
        }
        // An array msg becomes bytes, with each element cast to byte. Any other msg makes
        // getJSONArray throw, and the value is then sent as a string. When str is set it wins over
        // msg in the checks below.
        try {
            JSONArray msgArray = arguments.getJSONArray("msg");
            msg = new byte[msgArray.length()];
            for (int i = 0; i < msgArray.length(); i++) {
                msg[i] = (byte) msgArray.getInt(i);
            }
            str = null;
        } catch (JSONException e) {
            str = arguments.getString("msg");
        }
        if (arguments.has("type")) {
            type = arguments.getString("type");
        }

        XCUDPSocket xcUDPSocket = null;
        String socketID = null;
        if (arguments.has("socketID")) {
            socketID = arguments.getString("socketID");
        }
        // With a socketID the socket must already exist, and it is reused without rebinding. Its
        // own notifications still go to the callback ID stored at its last bind.
        if (socketID != null) {
            xcUDPSocket = mSocketMap.get(socketID);
            if (xcUDPSocket == null) {
                throw new NoSuchElementException("no udpsocket with id " + socketID);
            }
            if (str != null) {
                xcUDPSocket.send(address, port, str);
            } else if (msg != null) {
                xcUDPSocket.send(address, port, msg);
            }
        } else {
            // Without a socketID a fresh socket is bound on an OS-chosen port; type still selects
            // multicast. The new ID is returned so JavaScript can reuse it later.
            xcUDPSocket = bind(type, null, null, callbackID);
            if (str != null) {
                xcUDPSocket.send(address, port, str);
            } else if (msg != null) {
                xcUDPSocket.send(address, port, msg);
            }
            socketID = xcUDPSocket.getSocketID();
        }

        // Return socket Id to calling JS method
        JSONObject jsonRes = new JSONObject();
        jsonRes.put("socketID", socketID);
        this.callback.get().callJsFunc(callbackID, jsonRes.toString(), XCUDPSocket.modName);
    }

    /**
     * 关闭连接
     * 
     * @param jsonArgs
     * @param callbackID
     * @throws Exception
     */
    public void close(String jsonArgs, int callbackID) throws Exception {
        Log.d("XCAHost", "XCUDPSocketHandler.close()");
        String socketID = null;
        JSONTokener jsonParser = new JSONTokener(jsonArgs);
        JSONObject arguments = new JSONObject(jsonParser);
        if (arguments.has("socketID")) {
            socketID = arguments.getString("socketID");
        }
        // A missing socketID is ignored silently, while an unknown one throws.
        if (socketID != null) {
            XCUDPSocket xcUDPSocket = mSocketMap.get(socketID);
            if (xcUDPSocket == null) {
                throw new NoSuchElementException("no udpsocket with id " + socketID);
            }
            // Closed before removal, so if close throws IOException the entry stays in the map.
            xcUDPSocket.close();
            mSocketMap.remove(socketID);
        }
    }

    /**
     * Destroys all bound udp sockets in mSocketMap
     */
    public void destroyAll() {
        Log.d("XCAHost", "Destroy all bound UDP sockets.");
        for (XCUDPSocket socket : mSocketMap.values()) {
            if (socket != null) {
                // An IOException from one socket is swallowed, so the remaining sockets still get
                // closed.
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        mSocketMap.clear();
    }

    /**
     * 绑定
     * 
     * @param type
     * @param port
     * @param socketID
     * @param callbackID
     * @return XCUDPSocket instance
     * @throws IOException
     */
    private XCUDPSocket bind(String type, String port, String socketID, int callbackID) throws IOException {
        XCUDPSocket xcUDPSocket;
        // For a stored socket, the callback ID is updated before binding, so the bind notification
        // reaches the current caller.
        if (socketID != null && mSocketMap.containsKey(socketID)) {
            xcUDPSocket = mSocketMap.get(socketID);
            xcUDPSocket.setCallbackID(callbackID);
            xcUDPSocket.bind();
        } else {
            // The comparison is case-sensitive: only exactly "multicast" selects multicast, and
            // null or any other value gives unicast.
            if ("multicast".equals(type)) {
                xcUDPSocket = new XCUDPSocketMulticastImpl(port, callbackID, this.callback.get());
            } else {
                xcUDPSocket = new XCUDPSocketImpl(port, callbackID, this.callback.get());
            }
            xcUDPSocket.bind();
            // Stored only after bind, because XCUDPSocketImpl assigns its socket ID during bind.
            mSocketMap.put(xcUDPSocket.getSocketID(), xcUDPSocket);
        }
        return xcUDPSocket;
    }

}
