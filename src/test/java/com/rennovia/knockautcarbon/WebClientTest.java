/*
 * Calls the WebViewClient installed on webView directly through Robolectric shadows. An SSL error
 * proceeds or cancels depending on the error kind and the certificate's issued-to name. A link
 * load is handed to an outside ACTION_VIEW activity.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import org.junit.Test;

public class WebClientTest extends BridgeTestBase {

    /**
     * The method returns "none" if the client calls neither handler method, otherwise the last one
     * called; the one-element array lets the anonymous handler write the result.
     */
    private String sslOutcome(int error, String issuedTo) {
        final String[] outcome = {"none"};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                outcome[0] = "proceed";
            }

            @Override
            public void cancel() {
                outcome[0] = "cancel";
            }
        };
        // Only issuedTo changes between cases; the issuer and the validity dates stay fixed.
        SslCertificate cert = new SslCertificate(issuedTo, "CN=Some CA", "2025-01-01", "2035-01-01");
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(error, cert, "https://x/"));
        return outcome[0];
    }

    @Test
    public void untrustedCertificateProceedsOnlyForAcceptedName() {
        assertEquals("proceed", sslOutcome(SslError.SSL_UNTRUSTED, "CN=cloud.knockaut.example"));
        assertEquals("cancel", sslOutcome(SslError.SSL_UNTRUSTED, "CN=cloud.other.example"));
        // An expired certificate is cancelled even with the accepted name, so only SSL_UNTRUSTED
        // with that name proceeds.
        assertEquals("cancel", sslOutcome(SslError.SSL_EXPIRED, "CN=cloud.knockaut.example"));
    }

    @Test
    public void linkOpensSystemViewer() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the WebView does not load the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/help"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/help", intent.getDataString());
    }
}
