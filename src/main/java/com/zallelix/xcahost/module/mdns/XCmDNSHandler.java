/*
 * Exposes mDNS search and stop to JavaScript, keeping at most one XCmDNS browse per service type
 * in a map and answering through the weakly held ModuleCallback. Both calls take a JSON argument
 * with a "service" field and answer an error object when it is missing or empty. Browses run on a
 * shared cached thread pool. Found services and startup errors go to the search's callback id,
 * while the stop answer goes to the id given to stop.
 */
package com.zallelix.xcahost.module.mdns;

import android.app.Activity;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XCmDNSHandler implements Module {

    private static XCmDNSHandler instance;
    private WeakReference<ModuleCallback> callback;

    // mdns service list
    private Map<String, XCmDNS> mDNSes = null;
    private ExecutorService executor = null;

    private XCmDNSHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
        mDNSes = new HashMap<>(0);
        executor = Executors.newCachedThreadPool();
    }

    public static XCmDNSHandler getInstance() {
        if (instance == null) {
            throw new NullPointerException("XCmDNSHandler did not initialized yet");
        }
        return instance;
    }

    /**
     * Each init builds a new instance with its own empty map and thread pool.
     */
    public static XCmDNSHandler init(ModuleCallback callback) {
        instance = new XCmDNSHandler(callback);
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String name, String arg, int callbackId) throws Exception {
        // Only search and stop match the (Activity, String, int) signature; any other name throws
        // NoSuchMethodException.
        Method method = this.getClass().getDeclaredMethod(name, Activity.class, String.class, int.class);
        method.invoke(this, activity, arg, callbackId);
    }

    public void search(Activity activity, final String arg, final int callbackId) throws Exception {
        JSONTokener tokener = new JSONTokener(arg);
        // Malformed JSON throws JSONException out to the caller instead of answering the callback.
        JSONObject json = new JSONObject(tokener);
        String service = null;
        if (json.has("service")) {
            service = json.getString("service");
        }
        // For example, {} or {"service":""} is answered with {"error":"service is null"}.
        if (service == null || service.length() == 0) {
            JSONObject result = new JSONObject();
            result.put("error", "service is null");
            callback.get().callJsFunc(callbackId, result.toString());
            return;
        }

        XCmDNS mDNS = new XCmDNS(service, callbackId, this);
        // A second search for the same type stops the earlier instance before replacing its map
        // entry; that stop answers no callback.
        XCmDNS earlier = mDNSes.get(service);
        if (earlier != null) {
            // This stop runs before put because mDNSStop removes the map entry by service type and
            // would otherwise drop the new instance.
            earlier.stop();
        }
        mDNSes.put(service, mDNS);
        // start returns at once; results and errors arrive later from executor or JmDNS threads.
        mDNS.start(activity, executor);
    }

    public void stop(Activity activity, final String arg, final int callbackId) throws Exception {
        JSONTokener tokener = new JSONTokener(arg);
        JSONObject json = new JSONObject(tokener);
        String service = null;
        if (json.has("service")) {
            service = json.getString("service");
        }
        if (service == null || service.length() == 0){
            JSONObject result = new JSONObject();
            result.put("error", "service is null");
            callback.get().callJsFunc(callbackId, result.toString());
            return;
        }

        XCmDNS mDNS = mDNSes.get(service);
        // Stopping a type with no running browse is still answered as a success.
        if (mDNS == null) {
            JSONObject result = new JSONObject();
            result.put("data", "success");
            callback.get().callJsFunc(callbackId, result.toString());
            return;
        }
        // The id is set before stop because stop answers it through mDNSStop.
        mDNS.setStopCallback(callbackId);
        mDNS.stop();
    }

    void mDNSFind(XCmDNS mDNS, JSONObject json) {
        int callbackId = mDNS.getCallback();
        // Each resolved service is a separate answer, so one search id can be answered many times.
        callback.get().callJsFunc(callbackId, json.toString());
    }

    void mDNSError(XCmDNS mDNS, Throwable tw) {
        int callbackId = mDNS.getCallback();
        try {
            JSONObject result = new JSONObject();
            // A null message leaves the object empty, because put with a null value removes the
            // key.
            result.put("error", tw.getMessage());
            callback.get().callJsFunc(callbackId, result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void mDNSStop(XCmDNS mDNS) {
        String service = mDNS.getServiceType();
        // The entry is removed by type, so whichever instance is currently mapped to that type
        // goes.
        mDNSes.remove(service);
        int callbackId = mDNS.getStopCallback();
        try {
            JSONObject result = new JSONObject();
            result.put("data", "success");
            callback.get().callJsFunc(callbackId, result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



}
