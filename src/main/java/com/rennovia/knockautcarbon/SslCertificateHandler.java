/*
 * Accepts a web view SSL certificate only when the common name it is issued to contains
 * "knockaut".
 */
package com.rennovia.knockautcarbon;

import android.net.http.SslCertificate;

import com.zallelix.xcahost.webview.XCAWebViewClient;

public class SslCertificateHandler implements XCAWebViewClient.SslCertificateVerifier {

    @Override
    public boolean verify(SslCertificate sslCertificate) {

        final String commonName = sslCertificate.getIssuedTo().getCName();

        // A null common name yields false. The match is case-sensitive and may fall anywhere in
        // the name, so "KnockAut" fails.
        return (commonName != null) && commonName.contains("knockaut");
    }
}
