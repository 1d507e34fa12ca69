/*
 * Answers JavaScript requests for a push-messaging device token and replies by passing a JSON
 * string, either {"token":...} or {"error":...}, with the caller's callback id to the
 * ModuleCallback. Requests arrive by method name through callHostFunc. On devices that report
 * "FireHD" the token comes from ADM, whose registration is asynchronous, so callback ids wait in a
 * list until onADMRegistered or onADMRegistrationError delivers one result to all of them. On
 * other devices it uses a token pushed in through setFcmToken, or one stored under "device_token"
 * in the default shared preferences.
 */
package com.zallelix.xcahost.module.pushservice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.os.OS;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XCPushServiceHandler implements Module {
    private static XCPushServiceHandler instance;
    private static String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";
    /**
     * Held weakly, so the handler does not keep the callback alive; every reply goes through
     * get().
     */
    private WeakReference<ModuleCallback> callback;

    private ADM adm;
    /**
     * Null until setFcmToken is called or getDeviceToken finds a non-empty stored token, which is
     * then cached here.
     */
    private String fcmToken = null;
    /**
     * True from startRegister until either ADM result callback arrives, so concurrent requests
     * start only one registration.
     */
    private boolean registADM = false;
    /**
     * JS callback ids waiting for the ADM result; an id already waiting is not added twice, and
     * the list is emptied after each result.
     */
    private List<Integer> registADMCallbacks = new ArrayList<>(0);

    private XCPushServiceHandler(ModuleCallback callback) {
        this.callback = new WeakReference<ModuleCallback>(callback);
    }

    public static XCPushServiceHandler getInstance() {
        if (instance == null) {
            throw new NullPointerException("XCPushServiceHandler did not initialized yet");
        }
        return instance;
    }

    /**
     * Each call replaces the shared instance; getInstance throws until this has run once.
     */
    public static XCPushServiceHandler init(ModuleCallback callback) {
        instance = new XCPushServiceHandler(callback);
        return instance;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    /**
     * 通过反射调用本对象中的同名方法
     *
     * @param activity
     * @param function 要调用的方法名
     * @param param    传入的参数
     * @param callback js回调id
     * @throws Exception
     */
    @Override
    public void callHostFunc(Activity activity, String function, String param, int callback) throws Exception {
        // Only methods declared on this class with exactly (Activity, String, int) match, so
        // getTokenFromPrefs and the ADM callbacks cannot be reached this way; an unknown name
        // throws NoSuchMethodException, and an exception inside the target arrives wrapped in
        // InvocationTargetException.
        Class<?>[] paramArgsClass = {android.app.Activity.class, String.class, int.class};
        Method method = getClass().getDeclaredMethod(function, paramArgsClass);
        method.invoke(this, activity, param, callback);
    }

    private String getTokenFromPrefs(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getString("device_token", null);
    }

    //----------------------------------------------------------------------------------------------
    //                   host  functions     call from js
    //----------------------------------------------------------------------------------------------
    public void getDeviceToken(Activity activity, String pObj, int callback) throws Exception {
        // Example: if ids 5 and 7 ask while ADM has no registration id, both are queued,
        // startRegister runs once, and onADMRegistered later sends the same token JSON to 5 and
        // then to 7.
        if (OS.getDevice().equalsIgnoreCase("FireHD")) {
            // Created once with the application context and reused by later requests.
            if (adm == null) {
                adm = new ADM(activity.getApplicationContext());
            }
            if (!adm.isSupported()) {
                JSONObject result = new JSONObject();
                result.put("error", "do not support amazon device messaging");
                this.callback.get().callJsFunc(callback, result.toString());
                return;
            }
            String rid = adm.getRegistrationId();
            if (rid != null) {
                JSONObject result = new JSONObject();
                result.put("token", rid);
                this.callback.get().callJsFunc(callback, result.toString());
            } else {
                if (!registADMCallbacks.contains(Integer.valueOf(callback))) {
                    registADMCallbacks.add(Integer.valueOf(callback));
                }
                if (!registADM) {
                    adm.startRegister();
                    registADM = true;
                }
            }
        } else {
            // A cached token wins; preferences are read only while fcmToken is null, and an empty
            // stored string counts as not ready.
            if (fcmToken != null) { //get token from service
                JSONObject result = new JSONObject();
                result.put("token", fcmToken);
                this.callback.get().callJsFunc(callback, result.toString());
            } else { //get token from prefs
                String token = getTokenFromPrefs(activity);
                if (token != null && token.length() > 0) {
                    fcmToken = token;
                    JSONObject result = new JSONObject();
                    result.put("token", fcmToken);
                    this.callback.get().callJsFunc(callback, result.toString());
                } else {
                    JSONObject result = new JSONObject();
                    result.put("error", "token not ready");
                    this.callback.get().callJsFunc(callback, result.toString());
                }
            }
        }
    }

    public void onADMRegistrationError(String error) {
        Log.e("onRegistrationError", error);
        // Clearing the flag lets the next getDeviceToken start a fresh registration.
        registADM = false;
        JSONObject result = new JSONObject();
        try {
            result.put("error", error);
        } catch (JSONException e) {
        }
        for (Integer cb : registADMCallbacks) {
            this.callback.get().callJsFunc(cb, result.toString());
        }
        registADMCallbacks.clear();
    }

    public void onADMRegistered(String topic) {
        Log.i("onRegistered", topic);
        registADM = false;
        JSONObject result = new JSONObject();
        try {
            result.put("token", topic);
        } catch (JSONException e) {
        }
        for (Integer cb : registADMCallbacks) {
            this.callback.get().callJsFunc(cb, result.toString());
        }
        registADMCallbacks.clear();
    }

    public void onADMUnregistered(String oldTopic) {
        Log.i("onUnregistered", oldTopic);
    }
}
