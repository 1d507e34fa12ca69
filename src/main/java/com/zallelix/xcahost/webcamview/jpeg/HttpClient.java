/*
 * Performs blocking HTTP GETs against one URL and returns the body bytes, handling Basic and
 * Digest authentication. Credentials come from the URL's user-info or from the setters. get(Map)
 * adds an Authorization header and sends the request through get(URL, Map), and handleResponse
 * reads the status, case-insensitive headers and the full body. A 401 with a Digest challenge
 * triggers one retry with a header from calcDigestHeader; the parameters stay pending in
 * tmpDigestAuth and move to digestAuth only after that retry returns 200, so later calls reuse
 * them without a new challenge. Instances hold mutable state without synchronization.
 */
package com.zallelix.xcahost.webcamview.jpeg;

import com.zallelix.xcahost.util.Base64;
import com.zallelix.xcahost.util.DigestAuth;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpClient {

    /**
     * Plain holder for the status code, header map and body bytes that handleResponse passes back
     * to get.
     */
    private static class HttpResponse {
        private int statusCode;
        private Map<String, String> headers;
        private byte[] data;

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(final int statusCode) {
            this.statusCode = statusCode;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setHeaders(final Map<String, String> headers) {
            this.headers = headers;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(final byte[] data) {
            this.data = data;
        }
    }

    /**
     * Connect timeout of 10 seconds and read timeout of 30 seconds, in milliseconds, so a stalled
     * server ends the call with an IOException instead of blocking indefinitely.
     */
    private static final int CONN_TO = 10000;
    private static final int READ_TO = 30000;

    private URL url;
    private String username;
    private String password;

    /**
     * Digest parameters confirmed by a 200 response and used to build the next request's header;
     * cleared on failures that should restart the challenge.
     */
    private DigestAuth.DigestAuthParam digestAuth = null;
    /**
     * Parameters from the latest challenge, pending until the retry succeeds.
     */
    private DigestAuth.DigestAuthParam tmpDigestAuth = null;

    public HttpClient(final String url) throws MalformedURLException {
        this.url = new URL(url);
        final String userInfo = this.url.getUserInfo();
        // The split limit of 2 keeps colons inside the password, e.g. user-info a:b:c gives
        // username a and password b:c; user-info without a colon leaves the current credentials
        // untouched.
        if (userInfo != null && userInfo.indexOf(":") != -1) {
            final String[] ary = userInfo.split(":", 2);
            if (ary.length >= 2) {
                username = ary[0];
                password = ary[1];
            }
        }
    }

    public void setUrl(final String url) throws MalformedURLException {
        if (url != null) {
            this.url = new URL(url);
            final String userInfo = this.url.getUserInfo();
            if (userInfo != null && userInfo.indexOf(":") != -1) {
                final String[] ary = userInfo.split(":", 2);
                if (ary.length >= 2) {
                    username = ary[0];
                    password = ary[1];
                }
            }
        }
    }

    public URL getUrl() {
        return url;
    }

    public void setUsername(final String username) {
        // Null or empty names are ignored so credentials taken from the URL are not wiped; a null
        // password is ignored but an empty one is accepted.
        if (username != null && username.length() > 0) {
            this.username = username;
        }
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(final String password) {
        if (password != null) {
            this.password = password;
        }
    }

    public String getPassword() {
        return password;
    }

    public byte[] get(Map<String, String> headers) throws IOException {
        // A map passed by the caller is changed in place, so the Authorization header added here
        // remains in it afterward.
        if (headers == null) {
            headers = new HashMap<>(0);
        }

        // With confirmed digest state the next header is derived from it; a null result drops the
        // state and fails this call, so the following call starts without digest state.
        if (digestAuth != null) {
            final DigestAuth.DigestAuthParam authParam = DigestAuth
                    .getNextDigestAuthHeader(digestAuth);
            if (authParam == null) {
                digestAuth = null;
                throw new IOException("get next digest auth header error");
            }
            headers.put("Authorization", authParam.getHeader());
        } else if (username != null && username.length() > 0
                && password != null && headers.get("Authorization") == null) {
            // Basic is sent only when there is no digest state, a username and password are set,
            // and the caller supplied no Authorization header.
            final String auth = username + ":" + password;
            headers.put("Authorization",
                    "Basic " + Base64
                            .encodeToString(auth.getBytes("UTF-8"), false));
        }

        final HttpResponse response = get(url, headers);
        final int status = response.getStatusCode();
        if (status == HttpURLConnection.HTTP_OK) {
            final String authHeader = headers.get("Authorization");
            // A successful retry with a Digest header promotes the pending parameters so later
            // calls reuse them.
            if (authHeader != null && authHeader.startsWith("Digest")
                    && tmpDigestAuth != null) {
                digestAuth = tmpDigestAuth;
                tmpDigestAuth = null;
            }
            return response.getData();
        } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            final String wwwAuth = response.getHeaders().get("WWW-Authenticate");
            // A Digest challenge that comes back after a Digest header was already sent counts as
            // a credential failure, which limits the recursion to one retry; a first challenge
            // computes a header and calls get again with the same map.
            if (wwwAuth != null && wwwAuth.startsWith("Digest ")) {
                final String authHeader = headers.get("Authorization");
                if (authHeader != null && authHeader.startsWith("Digest")) {
                    digestAuth = null;
                    throw new IOException("http response status " + status);
                }
                headers.put("Authorization",
                        calcDigestHeader(url, "GET", response.getHeaders()));
                return get(headers);
            }
            // A 401 without a Digest challenge fails without touching the stored digest state.
            throw new IOException("http response status " + status);
        }
        // Any other status, including other 2xx codes and any 3xx left after redirects, clears the
        // digest state and fails.
        digestAuth = null;
        throw new IOException("http response status " + status);
    }

    private HttpResponse get(final URL url, final Map<String, String> headers)
            throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONN_TO);
            conn.setReadTimeout(READ_TO);
            conn.setRequestMethod("GET");
            // The connection follows redirects itself, so the status read below is the final one.
            conn.setInstanceFollowRedirects(true);
            if (headers != null) {
                // addRequestProperty appends rather than replaces, so each map entry becomes one
                // request header.
                for (final Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            return handleResponse(conn);
        } finally {
            if (conn != null) {
                // handleResponse has already read and closed the stream by this point, so the
                // whole body is in memory.
                conn.disconnect();
            }
        }
    }

    private HttpResponse handleResponse(final HttpURLConnection conn) throws IOException {
        HttpResponse response;
        InputStream in = null;
        try {
            final int status = conn.getResponseCode();
            // Error statuses read the error stream, which may be null; the body is then empty.
            if (status < 400) {
                in = conn.getInputStream();
            } else {
                in = conn.getErrorStream();
            }

            final Map<String, String> headers = getResponseHeaders(conn);

            // -1 means there is no Content-Length, and the body is then read until end of stream;
            // only an explicit length of 0 skips reading.
            int length = -1;
            final Map<String, List<String>> headerFields = conn.getHeaderFields();
            for (final Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                if (entry.getKey() != null
                        && entry.getKey().equalsIgnoreCase("content-length")) {
                    final List<String> list = entry.getValue();
                    if (list != null && list.size() > 0) {
                        length = Integer.parseInt(list.get(0));
                    }
                }
            }

            byte[] data;
            if (length != 0 && in != null) {
                final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
                int tmp_len = 0;
                int total_len = 0;
                final byte[] tmp_buffer = new byte[1024];
                // Each read is copied into its own buffer; e.g. a 2500-byte body read in full
                // chunks gives buffers of 1024, 1024 and 452, and one 2500-byte buffer is then
                // filled from them.
                while ((tmp_len = in.read(tmp_buffer)) != -1) {
                    final ByteBuffer byteBuffer = ByteBuffer.allocate(tmp_len);
                    byteBuffer.put(tmp_buffer, 0, tmp_len);
                    buffers.add(byteBuffer);
                    total_len += tmp_len;
                }
                final ByteBuffer data_buffer = ByteBuffer.allocate(total_len);
                for (final ByteBuffer b : buffers) {
                    ((Buffer) b).flip();
                    data_buffer.put(b);
                }
                data = data_buffer.array();
            } else {
                data = new byte[0];
            }

            response = new HttpResponse();
            response.setStatusCode(status);
            response.setHeaders(headers);
            response.setData(data);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return response;
    }

    private Map<String, String> getResponseHeaders(final HttpURLConnection conn) {
        // The case-insensitive TreeMap lets get find WWW-Authenticate whatever capitalization the
        // server uses.
        final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, List<String>> headerFields = conn.getHeaderFields();
        for (final String name : headerFields.keySet()) {
            // HttpURLConnection lists the status line under a null key; that entry is skipped, and
            // so are empty names.
            if (name == null || name.length() == 0 || name.equalsIgnoreCase("null")) {
                continue;
            }

            final List<String> values = headerFields.get(name);
            final StringBuilder builder = new StringBuilder();
            // Repeated headers are joined with commas, e.g. two values a and b become the single
            // string a,b.
            for (int i = 0; i < values.size(); i++) {
                builder.append(values.get(i));
                if (i < values.size() - 1) {
                    builder.append(",");
                }
            }

            headers.put(name, builder.toString());
        }

        return headers;
    }

    private String calcDigestHeader(final URL url, final String method,
            final Map<String, String> respHeaders) {
        // The computed parameters are stored as pending so get can promote them once the retry
        // succeeds.
        tmpDigestAuth = DigestAuth.getDigestAuthHeader(url, method, respHeaders, username,
                password);
        return tmpDigestAuth.getHeader();
    }
}
