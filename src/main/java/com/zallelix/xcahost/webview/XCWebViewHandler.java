/*
 * Runs commands, picked by method name and given JSON text, that place native WebViews over the
 * activity's main RelativeLayout and then hide, show, reload or destroy all of them together. init
 * creates the single handler instance and getInstance returns it. Each command parses its input on
 * the calling thread and posts the view work to the activity's UI thread. The webviews list is the
 * state the commands share. Each view gets its own client, which can reload its page on a timer
 * after every finished load.
 */
package com.zallelix.xcahost.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zallelix.xcahost.R;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.json.JSONTokener;

public class XCWebViewHandler implements Module {

    /**
     * Views created by add, in creation order. Every read or change of this list happens inside a
     * runnable posted to the UI thread, so the shown code touches it from one thread only.
     */
    private List<WebView> webviews;
    private static XCWebViewHandler instance;
    /**
     * Held weakly so this long-lived singleton does not keep the callback, and whatever it
     * references, from being garbage collected.
     */
    private WeakReference<ModuleCallback> callback;

    /**
     * Device scale set by setScale. It multiplies every size and offset computed in add, and only
     * views added after a change see the new value.
     */
    private float scale = 1;

    private XCWebViewHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
        webviews = new ArrayList<WebView>(0);
    }

    /**
     * Fails with IllegalAccessException until init has run once.
     */
    public static XCWebViewHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCWebViewHandler did not initialized yet");
        }
        return instance;
    }

    /**
     * Only the first call creates the instance; a later call hands its callback to it, so a new
     * activity's bridge gets the replies.
     */
    public static XCWebViewHandler init(ModuleCallback callback) {
        if (instance == null) {
            instance = new XCWebViewHandler(callback);
        }
        instance.callback = new WeakReference<>(callback);
        return instance;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Looks up a declared method of this class with the parameters (Activity, String, int), such
     * as add or hideAll, and invokes it. An unknown name throws NoSuchMethodException. An
     * exception thrown inside the target reaches the caller wrapped in InvocationTargetException.
     */
    public void callHostFunc(final Activity activity, String methodName, String data, int callbackId) throws Exception {
        Method method = getClass().getDeclaredMethod(methodName, Activity.class, String.class, int.class);
        method.invoke(this, activity, data, callbackId);
    }

    public void add(final Activity activity, String data, final int callbackId) throws Exception {
        Log.d("XCAHost", "webview add");
        JSONTokener tokener = new JSONTokener(data);
        JSONObject obj = new JSONObject(tokener);
        // Missing keys fall back to a page scale of 1, a zero position and size, no refresh and a
        // 5000 ms interval. A key holding a value of the wrong type makes the get call throw a
        // JSONException to the caller.
        float scale = obj.has("scale") ? (float)obj.getDouble("scale") : 1;
        float left = obj.has("left") ? (float)obj.getDouble("left") : 0;
        float top = obj.has("top") ? (float)obj.getDouble("top") : 0;
        float width = obj.has("width") ? (float)obj.getDouble("width") : 0;
        float height = obj.has("height") ? (float)obj.getDouble("height") : 0;
        final boolean refresh = obj.has("refresh") ? obj.getBoolean("refresh") : false;
        // The interval is given in seconds and stored in milliseconds, so 3 becomes 3000; getInt
        // truncates 2.5 to 2, giving 2000.
        final int refreshInterval = obj.has("refreshInterval") ? obj.getInt("refreshInterval") * 1000 : 5000;
        final String url = obj.has("url") ? obj.getString("url") : null;

        // 不合法的属性，直接返回
        if (scale <= 0 || width == 0 || height == 0 || url == null) {
            // Nothing is created and nothing is posted to the UI thread in this case.
            return;
        }

        // Size uses both the page scale and the device scale, while the offsets use only the
        // device scale. With scale 0.5, setScale(2), width 300 and top 10, w is round(300 * 0.5 *
        // 2) = 300 and t is round(10 * 2) = 20.
        final int w = Math.round(width * scale * this.scale);
        final int h = Math.round(height * scale * this.scale);
        final int t = Math.round(top * this.scale);
        final int l = Math.round(left * this.scale);
        // Percent value for setInitialScale, so the same example gives round(0.5 * 2 * 100) = 100.
        // The client keeps it to reapply before each timed reload.
        final int webviewScale = Math.round(scale * this.scale * 100);
        final NativeWebViewClient webviewClient = new NativeWebViewClient(refresh, webviewScale, refreshInterval);
        // The WebView is created and attached on the UI thread, so this method returns before the
        // view exists, and any failure is only logged.
        activity.runOnUiThread(new Runnable() {
            @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
            public void run() {
                try {
                    WebView wv = new WebView(activity);
                    wv.setWebViewClient(webviewClient);
                    wv.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    wv.setInitialScale(webviewScale);

                    // 允许web执行js
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setDomStorageEnabled(true);

                    // 设置 localStorage
                    wv.getSettings().setDatabasePath(activity.getFilesDir().getAbsolutePath());

                    // 提高渲染的优先级
                    wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

                    wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    wv.setVerticalScrollBarEnabled(false);
                    wv.setHorizontalScrollBarEnabled(false);
                    wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
                    // setLayerType exists only from API 11, hence the version check.
                    if (Build.VERSION.SDK_INT >= 11)
                        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    wv.loadUrl(url);

                    // If the activity's layout has no view with this id, layout is null and
                    // addView throws. The error is logged, and the view is not recorded in the
                    // list even though its page load has already started.
                    RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.main_view);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                    params.topMargin = t;
                    params.leftMargin = l;
                    wv.setLayoutParams(params);
                    layout.addView(wv);

                    // Recorded only after it is attached, so the group commands below act just on
                    // views that were placed in the layout.
                    webviews.add(wv);
                } catch (Exception e) {
                    Log.w("XCAHost", "add webview error", e);
                }
            }
        });
    }

    /**
     * Removes each recorded view from the main layout before destroying it. Clearing the list
     * afterwards lets a later add start from an empty group.
     */
    public void removeAll(final Activity activity, String data, final int callbackId) throws Exception {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.main_view);
                    for (WebView wv : webviews) {
                        if (wv != null) {
                            layout.removeView(wv);
                            wv.destroy();
                        }
                    }
                    webviews.clear();
                } catch (Exception e) {
                    Log.w("XCAHost", "remove all webview error", e);
                }
            }
        });
    }

    /**
     * INVISIBLE keeps each view's layout space and loaded page, so showAll can bring them back
     * without loading again.
     */
    public void hideAll(final Activity activity, String data, final int callbackId) throws Exception {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    for (WebView wv : webviews) {
                        if (wv != null) {
                            wv.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Log.w("XCAHost", "hide all webview error", e);
                }
            }
        });
    }

    public void showAll(final Activity activity, String data, final int callbackId) throws Exception {
        activity.runOnUiThread(new Runnable(){
            public void run() {
                try {
                    for (WebView wv : webviews) {
                        if (wv != null) {
                            wv.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Log.w("XCAHost", "show all webview error", e);
                }
            }
        });
    }

    /**
     * Each reload ends in the client's onPageFinished as usual, so it may start a timed reload if
     * none is pending.
     */
    public void refreshAll(final Activity activity, String data, final int callbackId) throws Exception {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    for (WebView wv : webviews) {
                        if (wv != null) {
                            wv.reload();
                        }
                    }
                } catch (Exception e) {
                    Log.w("XCAHost", "refresh all webview error", e);
                }
            }
        });
    }

    /**
     * Per-view client that, when refresh is on, loads the finished URL again after refreshInterval
     * milliseconds. This gives a load, wait, load cycle for as long as the view keeps running.
     */
    private class NativeWebViewClient extends WebViewClient {

        private boolean refresh;
        private int refreshInterval = 5000;
        private int webviewScale;
        /**
         * True while a delayed reload is pending, so several finish events within one interval,
         * for example from redirects, schedule only one reload.
         */
        private AtomicBoolean reloading = new AtomicBoolean(false);

        public NativeWebViewClient(boolean refresh, int webviewScale, int refreshInterval) {
            this.refresh = refresh;
            this.refreshInterval = refreshInterval;
            this.webviewScale = webviewScale;
        }

        public void onPageFinished(final WebView view, final String url) {
            Log.d("XCAHostJS", "load webview page finish");
            super.onPageFinished(view, url);
            if (refresh && !reloading.get()) {
                reloading.set(true);
                view.postDelayed(new Runnable() {

                    public void run() {
                        Log.d("XCAHostJS", "reload webview");
                        // Cleared before loading, so the finish of this reload can schedule the
                        // next one.
                        reloading.set(false);
                        try {
                            // Reapplies the initial scale computed in add before loading the same
                            // URL again.
                            view.setInitialScale(webviewScale);
                            view.loadUrl(url);
                        } catch (Throwable th) {
                            Log.w("XCAHostJS", "reload webview error", th);
                        }
                    }
                }, refreshInterval);
            }
        }

    }

}
