package com.rennovia.knockautcarbon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.zallelix.xcahost.webview.WebAppInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity in Robolectric and plays the page's part through the bridge it registered. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebViewShadow.class)
public abstract class BridgeTestBase {
    /**
     * Static, so callback ids keep rising across every test in the same JVM.
     */
    private static int nextCallbackId = 1;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected WebAppInterface bridge;

    @Before
    public void startActivity() {
        // Cleared before the activity starts, so URLs recorded by an earlier test cannot answer
        // this test's ids.
        RecordingWebViewShadow.URLS.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.web_view);
        // Null here if MainActivity registers its bridge under another name than XCAHost.
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("XCAHost");
    }

    /** Calls module.function through the bridge and waits for the reply that the host hands to XC.callCallback. */
    protected String call(String module, String function, String params) {
        return reply(send(module, function, params), 10000);
    }

    protected JSONObject callJson(String module, String function, String params) throws Exception {
        return new JSONObject(call(module, function, params));
    }

    /** Calls module.function through the bridge without waiting; answers the callback id. */
    protected int send(String module, String function, String params) {
        int id = nextCallbackId++;
        bridge.callHostFunc(module, function, params, id);
        return id;
    }

    /** Waits up to timeoutMs for the reply to callback id, running the main looper meanwhile. */
    protected String reply(int id, long timeoutMs) {
        return replies(id, 1, timeoutMs).get(0);
    }

    /** Runs the main looper and answers every reply so far to callback id, for events that reuse an id. */
    protected List<String> replies(int id) {
        return replies(id, 0, 0);
    }

    /** Waits up to timeoutMs for at least count replies to callback id (some ids answer several times); answers them all in order. */
    protected List<String> replies(int id, int count, long timeoutMs) {
        // The trailing ", " keeps callback 1 from matching callback 12; the payload lies between
        // this prefix and the final ")".
        String prefix = "javascript:XC.callCallback(" + id + ", ";
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idles the main looper first, so work posted to it can load its reply URL before the
            // scan.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> found = new ArrayList<>();
            synchronized (RecordingWebViewShadow.URLS) {
                for (String url : RecordingWebViewShadow.URLS) {
                    if (url.startsWith(prefix)) {
                        found.add(url.substring(prefix.length(), url.length() - 1));
                    }
                }
            }
            // A count of 0 returns after the first pass, which is how replies(id) collects without
            // waiting.
            if (found.size() >= count) {
                return found;
            }
            // Checked only after a scan, so a reply that arrives right at the deadline still
            // counts.
            if (System.currentTimeMillis() > end) {
                fail(count + " replies awaited for callback " + id + ", got " + found);
            }
            try {
                // The short sleep lets background threads post replies between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
