/*
 * Drives the WEBVIEW module through bridge.callHostFunc and checks the views under main_view.
 * After each call the test runs the Robolectric main looper before it looks at the views. It
 * covers size and margins from dp and scale, a timed reload after a finished page, hiding and
 * showing, a refresh requested from another thread, and removal.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

public class WebViewModuleTest extends BridgeTestBase {

    @Test
    public void webViewsAddShowHideRefreshAndRemove() throws Exception {
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.main_view);
        float density = activity.getResources().getDisplayMetrics().density;
        int children = main.getChildCount();
        bridge.callHostFunc("WEBVIEW", "add", "{\"url\": \"http://127.0.0.1/a\", \"width\": 0, \"height\": 50}", -1);
        shadowOf(Looper.getMainLooper()).idle();
        // A width of 0 adds no view, so the child count stays the same.
        assertEquals(children, main.getChildCount());

        String url = "http://127.0.0.1/cam";
        bridge.callHostFunc("WEBVIEW", "add", "{\"url\": \"" + url + "\", \"width\": 100, \"height\": 50, \"scale\": 2,"
                + " \"left\": 10, \"top\": 5, \"refresh\": true, \"refreshInterval\": 3}", -1);
        shadowOf(Looper.getMainLooper()).idle();
        // The view just added is taken to be the last child of main_view.
        WebView wv = (WebView) main.getChildAt(main.getChildCount() - 1);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) wv.getLayoutParams();
        // The width is 100 × scale 2 = 200 dp, times density, rounded; at density 1.5 that gives
        // 300 px. The height is 50 × 2 = 100 dp.
        assertEquals(Math.round(200 * density), params.width);
        assertEquals(Math.round(100 * density), params.height);
        // The margins are scaled by density only and not by scale, so left 10 stays 10 dp.
        assertEquals(Math.round(10 * density), params.leftMargin);
        assertEquals(Math.round(5 * density), params.topMargin);
        // Adding the view loads the URL once.
        assertEquals(1, Collections.frequency(RecordingWebViewShadow.URLS, url));

        // a finished page is loaded again refreshInterval seconds later
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        // 2900 ms is just under the 3 s refreshInterval, so there is no reload yet; 100 ms more
        // reaches 3 s and the reload appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, Collections.frequency(RecordingWebViewShadow.URLS, url));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, Collections.frequency(RecordingWebViewShadow.URLS, url));

        bridge.callHostFunc("WEBVIEW", "hideAll", "{}", -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, wv.getVisibility());
        bridge.callHostFunc("WEBVIEW", "showAll", "{}", -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, wv.getVisibility());
        // the page calls on its JavaBridge thread; the views reload on the main thread
        Thread javaBridge = new Thread(() -> bridge.callHostFunc("WEBVIEW", "refreshAll", "{}", -1));
        javaBridge.start();
        javaBridge.join();
        // With no reload yet before the idle, refreshAll called off the main thread only queued
        // its reload.
        assertEquals(0, shadowOf(wv).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        bridge.callHostFunc("WEBVIEW", "removeAll", "{}", -1);
        shadowOf(Looper.getMainLooper()).idle();
        // removeAll detaches the view from main_view.
        assertNull(wv.getParent());
    }
}
