/*
 * Customises WebView TLS errors and link handling. An optional verifier may accept a certificate
 * the platform reports as untrusted. Navigations are handed to whatever activity handles
 * ACTION_VIEW for the URL. They load in the WebView only when there is no context or starting the
 * activity fails.
 */
package com.zallelix.xcahost.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XCAWebViewClient extends WebViewClient {

    private SslCertificateVerifier verifier;

    public void setVerifier(SslCertificateVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if(this.verifier == null) {
            // With no verifier set, the default handling applies, which cancels the load.
            super.onReceivedSslError(view, handler, error);
            return;
        }
        int errorType = error.getPrimaryError();
        // Only untrusted-issuer errors reach the verifier. Other error types, and certificates the
        // verifier rejects, fall through to the default handling.
        if (errorType == SslError.SSL_UNTRUSTED) {
            SslCertificate cert = error.getCertificate();

            boolean res = this.verifier.verify(cert);
            if (res) {
                handler.proceed();
                return;
            }
        }
        super.onReceivedSslError(view, handler, error);
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Context context = view.getContext();
            if (context == null) {
                return false;
            }
            context.startActivity(intent);
            // Returning true stops the WebView from loading the URL itself.
            return true;
        } catch (Exception e) {
        }
        return false;
    }
    public interface SslCertificateVerifier
    {
        boolean verify(android.net.http.SslCertificate cert);
    }

}
