/*
 * Opens an HTTP GET to an MJPEG source and returns the body as an MjpegInputStream, handling Basic
 * and Digest authentication. Credentials come from the URL's user-info or the setters; get sends
 * Basic when it has them, and on a 401 with a Digest challenge computes a Digest header, stores
 * its state in digestAuth and retries once. The latest response is kept so close, as called from
 * MjpegThread.finish, can release its stream.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

import com.zallelix.xcahost.util.Base64;
import com.zallelix.xcahost.util.DigestAuth;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MjpegClient {
    /**
     * Holds the status, case-insensitive headers and body or error stream of one request; close
     * only closes the stream.
     */
    private static class HttpResponse {
        private int statusCode;
        private Map<String, String> headers;
        private InputStream in;

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }

        public InputStream getInputStream() {
            return in;
        }

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void close() throws IOException {
            if (in != null)
                in.close();
        }
    } // end inner class

    private URL url;
    private String username;
    private String password;
    private DigestAuth.DigestAuthParam digestAuth = null;
    private HttpResponse response = null;

    public MjpegClient(String url) throws MalformedURLException {
        this.url = new URL(url);
        String userInfo = this.url.getUserInfo();
        if (userInfo != null && userInfo.indexOf(":") != -1) {
            // The limit of 2 keeps colons in the password: user-info u:p:q gives username u and
            // password p:q. User-info without a colon leaves the credentials unset.
            String[] ar = userInfo.split(":", 2);
            if (ar.length >= 2) {
                this.username = ar[0];
                this.password = ar[1];
            }
        }
    }

    /**
     * Null is ignored; credentials in the new URL's user-info overwrite earlier ones, but a URL
     * without them keeps the old values.
     */
    public void setUrl(String url) throws MalformedURLException {
        if (url != null) {
            this.url = new URL(url);
            String userInfo = this.url.getUserInfo();
            if (userInfo != null && userInfo.indexOf(":") != -1) {
                String[] ar = userInfo.split(":", 2);
                if (ar.length >= 2) {
                    this.username = ar[0];
                    this.password = ar[1];
                }
            }
        }
    }

    public URL getUrl() {
        return this.url;
    }

    public void setUsername(String username) {
        // Null or empty names are ignored, so credentials parsed from the URL are not wiped by an
        // empty setting.
        if (username != null && username.length() > 0) {
            this.username = username;
        }
    }

    public String getUsername() {
        return this.username;
    }

    public void setPassword(String password) {
        // Only null is ignored; an empty password is stored.
        if (password != null) {
            this.password = password;
        }
    }

    public String getPassword() {
        return this.password;
    }

    public MjpegInputStream get(Map<String, String> headers) throws IOException  {
        // A null map is replaced by an empty one; a map passed in is changed in place, since
        // Authorization is written into it.
        if (headers == null) {
            headers = new HashMap<String, String>(0);
        }
        if (digestAuth != null) {
            // Once a Digest exchange has started, each later request derives its header from the
            // stored state; if that fails the state is cleared and the call fails.
            DigestAuth.DigestAuthParam param = DigestAuth.getNextDigestAuthHeader(digestAuth);
            if (param != null) {
                headers.put("Authorization", param.getHeader());
            } else {
                digestAuth = null;
                throw new IOException("get next digest auth header error");
            }
        } else if (username != null && username.length() > 0
                && password != null &&  headers.get("Authorization")== null) {
            // basic auth
            String auth = username + ":" + password;
            // Basic is sent only when no Digest state exists and no Authorization header was
            // supplied; the UTF-8 bytes of user:password are Base64-encoded.
            String header = "Basic "
                    + Base64.encodeToString(auth.getBytes("UTF-8"), false);
            headers.put("Authorization", header);
        }

        HttpResponse response = get(url, headers);
        // Kept so close can shut the stream of the latest request, including a streaming 200 body.
        this.response = response;
        int code = response.getStatusCode();
        if (code == 200) {
            return new MjpegInputStream(response.getInputStream());
        } else if (code == 401) {
            response.close();
            String header = response.getHeaders().get("WWW-Authenticate");
            // Only a Digest challenge leads to a retry; a 401 without one falls through to the
            // exception.
            if (header != null && header.startsWith("Digest ")) {
                String authVal = headers.get("Authorization");
                // If this request already carried Digest, the credentials were rejected, so the
                // state is dropped and no retry follows; this bounds the recursion to one extra
                // request.
                if (authVal != null && authVal.startsWith("Digest")) {
                    digestAuth = null;
                    throw new IOException("http response status " + code);
                }
                // calcDigestHeader also sets digestAuth, so the recursive get takes the first
                // branch and replaces this header with the one from getNextDigestAuthHeader.
                headers.put("Authorization", calcDigestHeader(url, "GET",
                        response.getHeaders()));
                return get(headers);
            }
        } else {
            // Any other status ends the Digest session and releases the body before the exception
            // below.
            digestAuth = null;
            response.close();
        }
        throw new IOException("http response status " + code);
    }

    public void close() throws IOException {
        if (response != null) {
            response.close();
        }
    }

    // --

    private static final int CONN_TO = 10 * 1000; // 10sec
    /**
     * Connect timeout is 10 s; the 30 s read timeout applies to each blocking read on the stream,
     * so a silent source raises an IOException after 30 s.
     */
    private static final int READ_TO = 30 * 1000; // 30sec

    private HttpResponse get(URL url, Map<String, String> headers) throws IOException  {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setConnectTimeout(CONN_TO);
        conn.setReadTimeout(READ_TO);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);

        if (headers != null) {
            for(Map.Entry<String, String> header : headers.entrySet()) {
                // addRequestProperty appends, so caller headers, Authorization included, are sent
                // as given.
                conn.addRequestProperty(header.getKey(), header.getValue());
            }
        }

        return handleResponse(conn);
    }

    private HttpResponse handleResponse(HttpURLConnection conn) throws IOException {
        InputStream in = null;
        boolean error = false;
        try {
            int code = conn.getResponseCode();
            // Status 400 and above reads getErrorStream, which is null when the server sent no
            // body; getInputStream throws for such codes.
            if (code<400) {
                in = conn.getInputStream();
            } else {
                in = conn.getErrorStream();
            }
            Map<String, String> headers = getResponseHeaders(conn);
            HttpResponse resp = new HttpResponse();
            resp.setStatusCode(code);
            resp.setHeaders(headers);
            resp.setInputStream(in);
            return resp;
        } catch (IOException e) {
            error = true;
            throw e;
        } finally {
            // The stream is closed only when an IOException escapes; on success the caller owns it
            // through HttpResponse.
            if (error && in != null) {
                in.close();
            }
        }
    }

    private Map<String, String> getResponseHeaders(HttpURLConnection conn) {
        // Case-insensitive keys let get find WWW-Authenticate however the server capitalises it.
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        final Set<String> headerFieldsSet = headerFields.keySet();
        final Iterator<String> headerFieldsIter = headerFieldsSet.iterator();

        while (headerFieldsIter.hasNext()) {
            final String headerFieldKey = headerFieldsIter.next();
            // HttpURLConnection reports the status line under a null key; it and empty keys are
            // skipped.
            if (headerFieldKey==null || headerFieldKey.length()==0 || headerFieldKey.equalsIgnoreCase("null")) continue;
            final List<String> headerFieldValue = headerFields.get(headerFieldKey);

            StringBuilder sb = new StringBuilder();
            // Repeated headers are joined with commas: values a and b become a,b.
            for (int i=0; i<headerFieldValue.size(); i++) {
                sb.append(headerFieldValue.get(i));
                if (i<headerFieldValue.size()-1) {
                    sb.append(",");
                }
            }
            headers.put(headerFieldKey, sb.toString());
        }
        return headers;
    }

    private String calcDigestHeader(URL url, String method, Map<String, String> headers) {
        // The assignment stores the new Digest state in digestAuth as a side effect; only the
        // header string is returned.
        return (digestAuth = DigestAuth.getDigestAuthHeader(url, method, headers,
                username, password)).getHeader();
    }
}
