/*
 * Bridges script calls to WebSocket connections. callHostFunc dispatches by name to open, send or
 * close, each taking a JSON argument string and a callback id. open creates an XCWebSocket with
 * the next numeric id and this handler as its listener. The connection's events then come back
 * through onOpen, onData, onError and onClose, each sending JSON to the callback id given at open.
 * Sockets enter mSocketMap in onOpen and leave it in onClose, so send finds a socket only between
 * those two events. init creates the single instance that getInstance returns.
 */
package com.zallelix.xcahost.module.websocket;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

public class XCWebSocketHandler implements com.zallelix.xcahost.module.Module, XCWebSocket.XCWebSocketListener {
    private Map<String,XCWebSocket> mSocketMap;
    private Executor executor;
    /**
     * Counter for socket ids: the first socket gets "0", the next "1", and numbers are never
     * reused.
     */
    private int socket_id;
    private WeakReference<ModuleCallback> callback;
    private static XCWebSocketHandler instance;

    private XCWebSocketHandler(ModuleCallback callback){
        socket_id = 0;
        this.callback = new WeakReference<ModuleCallback>(callback);
        mSocketMap = new HashMap<String,XCWebSocket>();
        // Each connection's read loop holds one pool thread for its lifetime, and the cached pool
        // grows as needed.
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Throws until init has run. Each init call replaces the instance, along with its map and
     * counter.
     */
    public static XCWebSocketHandler getInstance() throws IllegalAccessException {
        if (instance == null)
            throw new IllegalAccessException("XCWebSocketHandler did not initialized yet");
        return instance;
    }

    public static XCWebSocketHandler init(ModuleCallback callback) {
        instance = new XCWebSocketHandler(callback);
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String method, String args, int callbackID) throws Exception {
        // Any declared method taking (String, int) can be named, e.g. "send" calls send(args,
        // callbackID). Other names throw NoSuchMethodException, and exceptions thrown inside come
        // out wrapped by invoke.
        Method m = this.getClass().getDeclaredMethod(method, new Class[]{String.class, int.class});
        m.invoke(this, new Object[]{args, callbackID});
    }

    public void open(String jsonData, int callbackID) throws Exception {
        /*
         *   { url : "string" }
         *   response: { socketID: "string" }
         */
        Log.d("XCAHost", "open");
        JSONTokener jsonParser = new JSONTokener(jsonData);
        JSONObject jsonObj = new JSONObject(jsonParser);
        // A missing key gives null, so both a missing and an empty url are rejected below.
        String url = jsonObj.has("url") ? jsonObj.getString("url") : null;

        if(url == null || url.length() == 0)
            throw new IllegalArgumentException("url is empty");
        // The id is taken before the URL is parsed, so a malformed URL still uses up a number.
        String id = String.valueOf(socket_id++);
        XCWebSocket ws = new XCWebSocket(url);
        ws.setCallbackID(callbackID);
        ws.setListener(this);
        ws.setSocketID(id);
        // No reply here: the script gets the socketID from onOpen, or an error from onError.
        ws.open(executor);
    }

    public void send(String jsonData, int callbackID) throws Exception {
        /*
         *   {
         *      socketID: "string"
         *      msg: "string"
         *   }
         *   response: { }
         */
        Log.d("XCAHost", "send");
        JSONTokener jsonParser = new JSONTokener(jsonData);
        JSONObject jsonObj = new JSONObject(jsonParser);
        String id = jsonObj.has("socketID") ? jsonObj.getString("socketID") : null;
        String msg = jsonObj.has("msg") ? jsonObj.getString("msg") : null;

        if(id == null || id.length() == 0)
            throw new IllegalArgumentException("socketID is empty");
        if(msg == null || msg.length() == 0)
            throw new IllegalArgumentException("msg is empty");
        // A send before onOpen or after onClose fails with NoSuchElementException.
        XCWebSocket ws = mSocketMap.get(id);
        if(ws == null)
            throw new NoSuchElementException("no websocket with id " + id);
        // Failures inside ws.send go to onError with the open call's callback id, while this call
        // still replies {} to its own id.
        ws.send(msg);
        JSONObject ret = new JSONObject();
        callback.get().callJsFunc(callbackID, ret.toString());
    }

    public void close(String jsonData, int callbackID) throws Exception {
        /*
         *   { socketID: "string" }
         */
        Log.d("XCAHost", "close");
        JSONTokener jsonParser = new JSONTokener(jsonData);
        JSONObject jsonObj = new JSONObject(jsonParser);
        String id = jsonObj.has("socketID") ? jsonObj.getString("socketID") : null;
        if(id == null || id.length() == 0)
            throw new IllegalArgumentException("socketID is empty");
        XCWebSocket ws = mSocketMap.get(id);
        // ignore callback invocation
        if(ws != null) {
            // ws.close() clears the read loop's run flag first, so no onClose follows for a socket
            // closed this way.
            ws.close();
        }
    }

    @Override
    public void onOpen(XCWebSocket ws) throws Exception {
        int callbackID = ws.getCallbackID();
        String socketID = ws.getSocketID();
        Log.d("XCAHost", "socket open: socketID " + socketID + " to callbackID " + callbackID);
        // A socket is registered only after its handshake answer had status 101.
        mSocketMap.put(socketID, ws);
        JSONObject ret = new JSONObject();
        ret.put("socketID", socketID);
        callback.get().callJsFunc(callbackID, ret.toString());
    }

    @Override
    public void onData(XCWebSocket ws, byte[] data) throws Exception {
        int callbackID = ws.getCallbackID();
        // The payload is trimmed, e.g. " hi\n" becomes "hi". Frames holding only whitespace
        // produce no result.
        String msg = new String(data, "UTF-8").trim();
        Log.d("XCAHost", "get data:" + msg + " to callbackID " + callbackID);
        // ignore empty msg
        if(msg.length() > 0) {
            JSONObject ret = new JSONObject();
            ret.put("msg", new String(data, "UTF-8").trim());
            callback.get().callJsFunc(callbackID, ret.toString());
        }
    }

    @Override
    public void onError(XCWebSocket ws, Throwable error) throws Exception {
        int callbackID = ws.getCallbackID();
        Log.d("XCAHost", "get error " + ws.getSocketID() + " : to callbackID " + callbackID, error);
        JSONObject ret = new JSONObject();
        // Falls back to toString when there is no message, which for a Throwable gives at least
        // its class name.
        ret.put("error", error.getMessage() != null ? error.getMessage() : error.toString());
        callback.get().callJsFunc(callbackID, ret.toString());
    }

    @Override
    public void onClose(XCWebSocket ws) throws Exception {
        String socketID = ws.getSocketID();
        // Removed before replying, so any later send with this id fails.
        mSocketMap.remove(socketID);
        int callbackID = ws.getCallbackID();
        Log.d("XCAHost", "socket " + socketID + " close: to callbackID " + callbackID);
        JSONObject ret = new JSONObject();
        callback.get().callJsFunc(callbackID, ret.toString());
    }
}
