/*
 * Exposes MJPEG frame capture to a JavaScript bridge: callHostFunc dispatches by reflection to
 * buildSocket, getMjpegFile or close, and each of these parses a JSON argument string. Sockets
 * live in a map keyed by a counter-based client ID. getMjpegFile reuses a known socket or builds a
 * new one, and that socket later reports back through onGetFileReady or onGetFileError, which send
 * JSON to the callback index the caller passed. Background work runs on one shared cached thread
 * pool through executeRunnable, and a socket whose stream loop ends removes itself through
 * mjpegSocketStopped. init must run before getInstance.
 */
package com.zallelix.xcahost.module.mjpeg;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XCMjpegHandler implements Module {

    /**
     * Set only by init; each init call replaces it with a fresh handler whose socket map and
     * counter start empty.
     */
    private static XCMjpegHandler instance = null;
    /**
     * Held weakly, so the handler does not keep the bridge alive; get() returns null once the
     * bridge is collected.
     */
    private WeakReference<ModuleCallback> callback;

    /**
     * Incremented before use, so the first client ID is "1", then "2" and so on; IDs are not
     * reused within one handler.
     */
    private int clientIdCounter = 0;
    /**
     * Maps client ID to socket; entries are removed by close, by destroyAll, and by the socket
     * itself when its stream loop ends.
     */
    private Map<String, XCMjpegSocket> mSocketMap;
    /**
     * A cached pool gives each stream loop and each file fetch its own thread, so a long-lived
     * stream never blocks a fetch.
     */
    private Executor executor;

    private XCMjpegHandler(ModuleCallback callback){
        this.callback = new WeakReference<ModuleCallback>(callback);
        mSocketMap = new HashMap<String, XCMjpegSocket>();
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Throws until init has been called at least once.
     */
    public static XCMjpegHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCMjpegHandler did not initialized yet");
        }
        return instance;
    }
    public static XCMjpegHandler init(ModuleCallback callback) {
        instance = new XCMjpegHandler(callback);
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String name, String args, int index) throws Exception {
        // The name must match a declared method taking (Activity, String, int); the private
        // three-String buildSocket has a different signature and cannot be reached this way.
        // Exceptions thrown by the target arrive wrapped in InvocationTargetException.
        Method method = this.getClass().getDeclaredMethod(name, Activity.class, String.class, int.class);
        method.invoke(this, activity, args, index);
    }

    /**
     * Registers a socket without opening a connection; the stream starts on the first getMjpegFile
     * for the returned ID, and the bridge receives {"clientID": id}.
     */
    public void buildSocket(Activity activity, String argsText, final int callbackIndex) throws Exception {
        Log.d("XCAHost", "buildSocket");
        JSONTokener jsonTokener = new JSONTokener(argsText);
        JSONObject args = new JSONObject(jsonTokener);
        // Missing keys become null; a null or empty url makes the socket constructor throw
        // IllegalArgumentException before any ID is issued.
        String url = args.has("url") ? args.getString("url") : null;
        String user = args.has("user") ? args.getString("user") : null;
        String password = args.has("password") ? args.getString("password") : null;

        String clientId = buildSocket(url, user, password);
        JSONObject ans = new JSONObject();
        ans.put("clientID", clientId);
        callback.get().callJsFunc(callbackIndex, ans.toString());
    }

    public void getMjpegFile(Activity activity, String argsText, final int callbackIndex) throws Exception {
        Log.d("XCAHost", "getMjpegFile");
        JSONTokener jsonTokener = new JSONTokener(argsText);
        JSONObject args = new JSONObject(jsonTokener);
        String clientID = args.has("clientID") ? args.getString("clientID") : null;
        String url = args.has("url") ? args.getString("url") : null;
        String user = args.has("user") ? args.getString("user") : null;
        String password = args.has("password") ? args.getString("password") : null;
        // The temp file is created in the cache directory before the socket is chosen, with a
        // millisecond timestamp in its prefix; the fetch later overwrites it with one JPEG frame.
        File destFile = File.createTempFile("XCAHost_" + System.currentTimeMillis(), null, activity.getCacheDir());
        // An unknown or already-removed clientID falls through to a new socket, and
        // isNewClient=true makes the response carry the new ID so the caller can reuse it.
        if (clientID != null && mSocketMap.get(clientID) != null) {
            mSocketMap.get(clientID).getJpegFile(destFile, callbackIndex, false);
        } else {
            String id = buildSocket(url, user, password);
            mSocketMap.get(id).getJpegFile(destFile, callbackIndex, true);
        }
    }

    public void close(Activity activity, String argsText, int callbackIndex) throws Exception {
        Log.d("XCAHost", "close");
        JSONTokener jsonTokener = new JSONTokener(argsText);
        JSONObject args = new JSONObject(jsonTokener);
        String clientID = args.has("clientID") ? args.getString("clientID") : null;
        // The ID is removed even when no socket is found, so calling close twice does no harm.
        if (clientID != null) {
            XCMjpegSocket socket = mSocketMap.get(clientID);
            if (socket != null) {
                socket.close();
            }
            mSocketMap.remove(clientID);
        }
    }

    /**
     * The response is {"clientID": id, "file": path}, and clientID appears only when getMjpegFile
     * had to build the socket. Called from the socket's fetch thread.
     */
    public void onGetFileReady(String path, String newClientID, final int callbackIndex) {
        try {
            JSONObject resp = new JSONObject();
            if (newClientID != null) {
                resp.put("clientID", newClientID);
            }
            resp.put("file", path);

            callback.get().callJsFunc(callbackIndex, resp.toString());

        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * Sends {"error": message} to the same callback index the request used.
     */
    public void onGetFileError(Exception err, final int callbackIndex) {
        try {
            JSONObject resp = new JSONObject();
            resp.put("error", err.getMessage());
            callback.get().callJsFunc(callbackIndex, resp.toString());
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * The counter moves only after the constructor succeeds, so a rejected url does not use up an
     * ID.
     */
    private String buildSocket(String url, String user, String password) {
        XCMjpegSocket socket = new XCMjpegSocket(url, user, password, this);
        clientIdCounter++;
        String clientID = String.valueOf(clientIdCounter);
        socket.setClientID(clientID);
        mSocketMap.put(clientID, socket);
        return clientID;
    }

    /**
     * Close errors are ignored so one failing socket does not stop the rest from being closed.
     */
    public void destroyAll() {
        Log.d("XCAHost", "destroy all binded mjpeg socket");
        for (XCMjpegSocket socket : mSocketMap.values()) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        mSocketMap.clear();
    }

    /**
     * Called from the stream loop's finally block on its worker thread; a later request with this
     * ID builds a new socket.
     */
    public void mjpegSocketStopped(String clientID) {
        mSocketMap.remove(clientID);
    }

    public void executeRunnable(Runnable runnable) {
        executor.execute(runnable);
    }
}
