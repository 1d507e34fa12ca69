/*
 * Exposes TCP client sockets to JavaScript through a singleton module. callHostFunc finds a method
 * by name that takes (String, int) and invokes it with the JSON argument string and callback ID.
 * connect builds an XCTcpSocket with a handler-assigned numeric ID and starts it on a shared
 * cached thread pool. The socket is stored in mSocketMap only when it reports onOpen and is
 * removed on onClose, so write and end can reach it only between those two events. Each listener
 * callback builds a small JSON object and sends it to the callback ID captured at connect time,
 * encoding payloads as utf8, hex or binary.
 */
package com.zallelix.xcahost.module.tcpsocket;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * xcahost modules implemenetation
 * <p>
 */
public class XCTcpSocketHandler implements Module, XCTcpSocket.XCTcpSocketListener {


    // static singleton instance
    private static XCTcpSocketHandler instance;

    // Retrieve component only on initialization
    private WeakReference<ModuleCallback> callback;

    // socket id as the key
    private Map<String, XCTcpSocket> mSocketMap;

    // socket_id as returned socket_id of this socket server
    private int socket_id = 0;

    /**
     * Shared by every socket this handler connects; a cached pool reuses idle threads and creates
     * new ones when all are busy.
     */
    private Executor executor;

    /**
     * The callback is held weakly, so this handler alone does not keep the ModuleCallback
     * reachable.
     */
    private XCTcpSocketHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
        this.mSocketMap = new HashMap<>();
        executor = Executors.newCachedThreadPool();
    }

    /**
     * 获取单例实例
     * 
     * @return XCTcpSocketHandler instance
     * @throws IllegalAccessException
     */
    public static XCTcpSocketHandler getInstance() throws IllegalAccessException {
        // Fails until init has run at least once.
        if (instance == null) {
            throw new IllegalAccessException("XCTcpSocketHandler did not initialized yet");
        }
        return instance;
    }

    /**
     * 初始化
     * 
     * @param callback: 回调
     * @return instance
     */
    public static XCTcpSocketHandler init(ModuleCallback callback) {
        // Each call replaces the singleton, so getInstance no longer returns the old handler, its
        // map or its executor. Sockets connected earlier still report to the old handler, because
        // it was set as their listener.
        instance = new XCTcpSocketHandler(callback);
        return instance;
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.Module#callHostFunc(android.app.Activity, java.lang.String, java.lang.String, int)
     */
    @Override
    public void callHostFunc(Activity activity, String funcName, String jsonArgs, int callbackID) throws Exception {
        // The parameter types must match exactly, so funcName "connect" resolves to
        // connect(String, int), and an unknown name throws NoSuchMethodException.
        // getDeclaredMethod looks only at methods declared in this class. Exceptions thrown by the
        // target reach the caller wrapped in InvocationTargetException.
        Method method = getClass().getDeclaredMethod(funcName, new Class<?>[] {
                String.class,
                int.class
        });
        method.invoke(this, jsonArgs, callbackID);
    }

    /**
     * Connect to host at $port:$host in socket mode
     * 
     * @param jsonArgs
     *            : "host" and "port" must be set
     * @throws Exception
     */
    public void connect(String jsonArgs, int callbackID) throws Exception {
        Log.d("XCAHost", "connect");
        String host = null;
        int port = 0;
        // These defaults apply when the keys are absent.
        int timeout = 5000;
        String encoding = "utf8";
        JSONTokener jsonParser = new JSONTokener(jsonArgs);
        JSONObject arguments = new JSONObject(jsonParser);
        if (arguments.has("host")) {
            host = arguments.getString("host");
        }
        if (arguments.has("port")) {
            port = arguments.getInt("port");
        }
        if (arguments.has("timeout")) {
            timeout = arguments.getInt("timeout");
        }
        if (arguments.has("encoding")) {
            encoding = arguments.getString("encoding");
        }
        // Checks run after all keys are read. A missing port stays 0 and fails the next check,
        // before any socket ID is used up.
        if (host == null || host.length() == 0) {
            throw new IllegalArgumentException("host is empty");
        }
        if (port <= 0) {
            throw new IllegalArgumentException("port invalid");
        }

        // Post-increment: the first connect gets "0", the next "1", and so on. An ID is used up
        // even if the connection later fails.
        String socketID = String.valueOf(this.socket_id++);
        XCTcpSocket socket = new XCTcpSocket(host, port);
        socket.setCallbackID(callbackID);
        socket.setListener(this);
        socket.setSocketID(socketID);
        socket.setTimeout(timeout);
        socket.setEncoding(encoding);
        // Started last, so the listener, ID, timeout and encoding are all set before any callback
        // can fire on a pool thread.
        socket.connect(executor);
    }

    /**
     * Writes message into the socket
     * 
     * @param jsonArgs
     *            : "socketID" and "msg" must be set
     * @throws Exception
     */
    public void write(String jsonArgs, int callbackID) throws Exception {
        Log.d("XCAHost", "write");
        String socketID = null;
        String encoding = "utf8";
        Object msg = null;
        JSONTokener jsonParser = new JSONTokener(jsonArgs);
        JSONObject arguments = new JSONObject(jsonParser);
        if (arguments.has("socketID")) {
            socketID = arguments.getString("socketID");
        }
        if (arguments.has("encoding")) {
            encoding = arguments.getString("encoding");
        }
        // How msg is read depends on encoding: utf8 and hex both take a string, and binary accepts
        // a number array or a string. Any other encoding leaves msg null, so the call fails with
        // "msg is empty".
        if (arguments.has("msg")) {
            if (encoding.equalsIgnoreCase("utf8")) {
                msg = arguments.getString("msg");
            } else if (encoding.equalsIgnoreCase("hex")) {
                msg = arguments.getString("msg");
            } else if (encoding.equalsIgnoreCase("binary")) {
                // optJSONArray returns null when msg is not an array, for example "abc". The
                // string form is then used.
                JSONArray jsonMsg = arguments.optJSONArray("msg");
                if (jsonMsg == null) {
                    msg = arguments.optString("msg");
                } else {
                    msg = jsonMsg;
                }
            }
        }
        if (socketID == null || socketID.length() == 0) {
            throw new IllegalArgumentException("socketID is empty");
        }
        if (msg == null) {
            throw new IllegalArgumentException("msg is empty");
        }
        // Only sockets that have opened and not yet closed are found here.
        XCTcpSocket socket = mSocketMap.get(socketID);
        if (socket == null) {
            throw new NoSuchElementException("no tcpsocket with id " + socketID);
        }
        byte[] message = null;
        if (encoding.equalsIgnoreCase("utf8")) {
            message = ((String) msg).getBytes("UTF-8");
        } else if (encoding.equalsIgnoreCase("hex")) {
            // The hex text is converted to bytes by Util.toByte.
            message = Util.toByte((String) msg);
        } else if (encoding.equalsIgnoreCase("binary")) {
            if (msg instanceof JSONArray) {
                JSONArray jsonMsg = (JSONArray) msg;
                message = new byte[jsonMsg.length()];
                for (int i = 0; i < jsonMsg.length(); i++) {
                    // The cast keeps the low 8 bits: 255 and -1 both become 0xFF, and 256 becomes
                    // 0.
                    message[i] = (byte) jsonMsg.getInt(i);
                }
            } else if (msg instanceof String) {
                // In binary mode a string msg is sent as its UTF-8 bytes.
                message = ((String) msg).getBytes("UTF-8");
            }
        }
        socket.write(message);
    }

    /**
     * End a socket created from this host
     * 
     * @param jsonArgs
     *            : "socketID" must be set
     * @throws Exception
     */
    public void end(String jsonArgs, int callbackID) throws Exception {
        Log.d("XCAHost", "end");
        String socketID = null;
        JSONTokener jsonParser = new JSONTokener(jsonArgs);
        JSONObject arguments = new JSONObject(jsonParser);
        if (arguments.has("socketID")) {
            socketID = arguments.getString("socketID");
        }
        if (socketID == null || socketID.length() == 0) {
            throw new IllegalArgumentException("socketID is empty");
        }
        XCTcpSocket socket = mSocketMap.get(socketID);
        if (socket == null) {
            throw new NoSuchElementException("no tcpsocket with id " + socketID);
        }
        // The entry is not removed here; removal happens when the socket reports onClose.
        socket.end();
    }

    /**
     * destroy all binded sockets in mSocketMap
     */
    public void destroyAll() {
        Log.d("XCAHost", "destroy all binded tcp socket");
        // Ends every open socket, then empties the map, so a later onClose remove finds nothing to
        // remove.
        for (XCTcpSocket socket : mSocketMap.values()) {
            if (socket != null) {
                socket.end();
            }
        }
        mSocketMap.clear();
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.tcpsocket.XCTcpSocket.XCTcpSocketListener#onOpen(com.zallelix.xcahost.module.tcpsocket.XCTcpSocket)
     */
    @Override
    public void onOpen(XCTcpSocket socket) throws Exception {
        int callbackID = socket.getCallbackID();
        String socketID = socket.getSocketID();
        Log.d("XCAHost", "socket open: socketID " + socketID + " to callbackID " + callbackID);
        // Registering here is what makes write and end able to find this ID. The reply looks like
        // {"socketID":"0"}.
        this.mSocketMap.put(socketID, socket);
        JSONObject jsonRes = new JSONObject();
        jsonRes.put("socketID", socketID);
        this.callback.get().callJsFunc(callbackID, jsonRes.toString());
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.tcpsocket.XCTcpSocket.XCTcpSocketListener#onData(com.zallelix.xcahost.module.tcpsocket.XCTcpSocket,
     * byte[])
     */
    @Override
    public void onData(XCTcpSocket socket, byte[] data) throws Exception {
        int callbackID = socket.getCallbackID();
        String encoding = socket.getEncoding();
        JSONObject jsonRes = new JSONObject();

        // The encoding chosen at connect decides the reply format. An unrecognised encoding sends
        // an empty object.
        if (encoding.equalsIgnoreCase("utf8")) {
            String msg = new String(data, "UTF-8");
            Log.d("XCAHost", "get data:" + msg + " to callbackID " + callbackID);
            jsonRes.put("msg", msg);
        } else if (encoding.equalsIgnoreCase("hex")) {
            String msg = Util.toHex(data);
            Log.d("XCAHost", "get data:" + msg + " to callbackID " + callbackID);
            jsonRes.put("msg", msg);
        } else if (encoding.equalsIgnoreCase("binary")) {
            JSONArray binaryArray = new JSONArray();
            for (int i = 0; i < data.length; i++) {
                // Masking turns the signed byte into 0..255, so byte -1 is reported as 255.
                binaryArray.put(i, data[i] & 0xFF);
            }
            jsonRes.put("msg", binaryArray);
        }
        this.callback.get().callJsFunc(callbackID, jsonRes.toString());
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.tcpsocket.XCTcpSocket.XCTcpSocketListener#onError(com.zallelix.xcahost.module.tcpsocket.XCTcpSocket, java.lang.Throwable)
     */
    @Override
    public void onError(XCTcpSocket socket, Throwable e) throws Exception {
        int callbackID = socket.getCallbackID();
        Log.d("XCAHost", "get error " + socket.getSocketID() + " : to callbackID " + callbackID, e);
        JSONObject jsonRes = new JSONObject();
        // Falls back to toString, which includes the exception class name, when the exception has
        // no message.
        jsonRes.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
        this.callback.get().callJsFunc(callbackID, jsonRes.toString());
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.tcpsocket.XCTcpSocket.XCTcpSocketListener#onClose(com.zallelix.xcahost.module.tcpsocket.XCTcpSocket)
     */
    @Override
    public void onClose(XCTcpSocket socket) throws Exception {
        String socketID = socket.getSocketID();
        // Removed before notifying, so a write or end with this ID afterwards throws
        // NoSuchElementException.
        this.mSocketMap.remove(socketID);
        int callbackID = socket.getCallbackID();
        Log.d("XCAHost", "socket " + socketID + " close: to callbackID " + callbackID);
        JSONObject jsonRes = new JSONObject();
        // The close reply is an empty object "{}", unlike the other replies, which each carry a
        // key.
        this.callback.get().callJsFunc(callbackID, jsonRes.toString());
    }

    /*
     * (non-Javadoc)
     * @see com.zallelix.xcahost.module.tcpsocket.XCTcpSocket.XCTcpSocketListener#onTimeout(com.zallelix.xcahost.module.tcpsocket.XCTcpSocket)
     */
    @Override
    public void onTimeout(XCTcpSocket socket) throws Exception {
        int callbackID = socket.getCallbackID();
        Log.d("XCAHost", "get timeout " + socket.getSocketID() + " : to callbackID " + callbackID);
        JSONObject jsonRes = new JSONObject();
        // The value is the string "true", not a JSON boolean. The socket stays in the map.
        jsonRes.put("timeout", "true");
        this.callback.get().callJsFunc(callbackID, jsonRes.toString());
    }
}
