package com.rennovia.knockautcarbon;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps every URL that any WebView was asked to load, so a test can read the host's replies to the page. */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {
    /**
     * The list is static so it gathers URLs from every WebView, and synchronized since loads may
     * come from several threads.
     */
    public static final List<String> URLS = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    @Override
    protected void loadUrl(String url) {
        URLS.add(url);
        // Calling super keeps the shadow's own record, which tests read through getLastLoadedUrl.
        super.loadUrl(url);
    }
}
