/*
 * Runs HTTP requests for a script side that names each request by a callback ID, each on a cached
 * thread pool, and sends results back as JSON strings through a weakly held ModuleCallback.
 * Callers must run init before getInstance; callHostFunc then picks a public verb method by name
 * through reflection. Text requests turn JSON params into a Param, re-escape the URL with
 * formatUrl, send the request on an HttpURLConnection and deliver one reply holding the whole
 * decoded body. File downloads stream the body into a temp file in the activity's cache directory,
 * and file uploads stream a local file as the body, then report status, body chunks and an end
 * message separately. HTTPS connections share one SSLSocketFactory whose trust manager checks
 * server chains against the platform default trust manager; the message that ends a request
 * carries "close": 1.
 */
package com.zallelix.xcahost.module.httprequest;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.unbescape.uri.UriEscape;

/**
 * Holds the executor and TLS objects that every request on this handler shares; the static
 * instance field makes one handler reachable through getInstance.
 */
public class XCHTTPRequestHandler implements Module {

    /**
     * Held weakly so this handler does not keep the callback alive; every reply, including error
     * replies, goes out through callback.get().
     */
    private WeakReference<ModuleCallback> callback;
    /**
     * Built once in the constructor and stays null if the TLS context cannot be created; each
     * HTTPS connection installs it, together with nullVerifier, only when it is non-null and
     * otherwise keeps the platform defaults.
     */
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier nullVerifier;
    private X509TrustManager easyTrustManager;

    /**
     * A cached pool runs each queued request on an idle thread or on a new one, so requests run
     * concurrently and the verb methods return before any network work starts.
     */
    private Executor executor;

    /**
     * Set by init and replaced by each later init call.
     */
    private static XCHTTPRequestHandler instance;

    /**
     * Private, so handlers are only built through init.
     */
    private XCHTTPRequestHandler(ModuleCallback callback) {

        this.callback = new WeakReference<>(callback);

        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            // Numbers threads in creation order, so the first two pool threads are named
            // http-request-thread#0 and http-request-thread#1.
            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "http-request-thread#" + this.count);
                count++;
                return t;
            }
        });

        easyTrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
                // Fetches the platform trust manager anew on every server check and lets it
                // decide; a chain it rejects throws CertificateException and the TLS handshake
                // fails.
                systemTrustManager().checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Reports an empty list of accepted issuers.
                return new X509Certificate[0];
            }
        };

        nullVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Hands hostname checks to whatever default HttpsURLConnection verifier is set at
                // the moment of the check.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };

        // The context gets only the trust manager above; null key managers and a null random
        // source let the provider use its own defaults.
        TrustManager[] tms = new TrustManager[]{easyTrustManager};
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tms, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {

        } catch (KeyManagementException e) {

        }

    }

    // Platform trust manager, used to validate server certificates
    private static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            // Initializing the factory with a null KeyStore makes it load the system's default
            // trust store.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // Returns the first X509TrustManager the factory offers; security errors are wrapped
            // in CertificateException so callers see the same exception type the trust manager API
            // declares.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory offers no X509TrustManager at all.
        throw new CertificateException("No system X509TrustManager");
    }

    /**
     * Throws IllegalAccessException until init has run at least once.
     */
    public static XCHTTPRequestHandler getInstance() throws IllegalAccessException {
        if(instance == null) {
            throw new IllegalAccessException("XCHTTPRequestHandler did not initialized yet");
        }

        return instance;
    }

    /**
     * Each call builds a new handler with its own executor and TLS setup and makes it the one
     * getInstance returns.
     */
    public static XCHTTPRequestHandler init(ModuleCallback callback) {
        instance = new XCHTTPRequestHandler(callback);

        return instance;
    }

    /**
     * Finds a method declared on this class by exact name with an (Activity, String, int)
     * signature, so "post" runs post(activity, params, callbackID); an unknown name throws
     * NoSuchMethodException, and an exception thrown inside the target arrives wrapped in
     * InvocationTargetException.
     */
    public void callHostFunc(final Activity activity, String functionName, String params, int callbackID) throws Exception {
        this.getClass().getDeclaredMethod(functionName, Activity.class, String.class, int.class).invoke(this, activity, params, callbackID);
    }

    /**
     * Turns the JSON params into a Param with these defaults: no credentials, 10000 ms timeout,
     * UTF-8 encoding, redirects followed, no headers and no body. "url" is required, so
     * JSONException is thrown if it is missing, and a URL that java.net.URL rejects throws
     * MalformedURLException from formatUrl.
     */
    private Param resolveParam(String params) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject par = new JSONObject(jsonTokener);
        String url, userName, password, timeout, encoding, data;
        boolean allowRedirect;
        url = par.getString("url");
        url = formatUrl(url.trim());

        userName = par.has("user") ? par.getString("user") : null;
        password = par.has("password") ? par.getString("password") : null;
        // The timeout is read as text, so either 5000 or "5000" works; text that does not parse as
        // an integer leaves the 10000 ms default set below.
        if(par.has("timeout")) {
            timeout = par.optString("timeout");
            if(timeout == null) {
                int timeoutNum = par.getInt("timeout");
                if(timeoutNum >= 0) {
                    timeout = String.valueOf(timeoutNum);
                }
            }
        } else {
            timeout = null;
        }

        encoding = par.has("encoding") ? par.getString("encoding") : null;

        // Redirects stay on unless the caller sends allowRedirect false; doMethod only turns
        // redirect following off and never on.
        allowRedirect = par.has("allowRedirect") ? par.getBoolean("allowRedirect") : true;

        List<Header> headers = null;
        if(par.has("headers")) {

            JSONObject headersObj = par.getJSONObject("headers");
            Iterator<?> headerEntries = headersObj.keys();
            while (headerEntries.hasNext()) {
                String key = (String) headerEntries.next();
                // A Content-Length given by the caller is dropped, so it cannot differ from the
                // body that doMethod actually writes.
                if(key.equalsIgnoreCase("content-length")) {
                    continue;
                }
                Header header = new BasicHeader(key, headersObj.getString(key));
                // The list is created only when the first header is kept, so an empty headers
                // object, or one holding only Content-Length, leaves headers null and no header
                // loop runs in doMethod.
                if (headers == null) {
                    headers = new ArrayList<Header>(0);
                }
                headers.add(header);
            }
        }

        data = par.has("data") ? par.getString("data") : null;

        // One value serves as both the connect timeout and the read timeout in doMethod, in
        // milliseconds.
        int timeoutNum = 10000;
        if(timeout != null) {
            try {
                timeoutNum = Integer.parseInt(timeout);
            } catch (NumberFormatException e) {

            }
        }

        Param param = new Param();
        param.url = url;
        param.username = userName;
        param.password = password;
        param.timeout = timeoutNum;
        // The same encoding turns the request body into bytes and decodes the response body in
        // doMethod.
        param.encoding = encoding == null ? "UTF-8" : encoding;
        param.headers = headers == null ? null : headers.toArray(new Header[headers.size()]);
        param.data = data;
        param.allowRedirect = allowRedirect;

        return param;
    }

    /**
     * Flattens the header map into one string per name, joining repeated values with commas, so
     * two Set-Cookie values a=1 and b=2 become "a=1,b=2".
     */
    private Map<String, String> getResponseHeaders(HttpURLConnection conn) {
        Map<String, String> responseHeaders = new HashMap<String, String>(0);
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            String key = entry.getKey();
            // HttpURLConnection files the status line under a null key; that entry, and any entry
            // keyed by an empty or "null" name, is left out.
            if(key == null || key.length() == 0 || key.equalsIgnoreCase("null")) {
                continue;
            }
            List<String> values = entry.getValue();
            StringBuilder valuesStr = new StringBuilder();
            for(int i=0; i<values.size(); i++) {
                valuesStr.append(values.get(i));
                if(i < values.size() - 1) {
                    valuesStr.append(",");
                }
            }
            responseHeaders.put(key, valuesStr.toString());
        }

        return responseHeaders;
    }

    /**
     * Reads the whole response into memory. A status below 400 reads the normal stream and any
     * other status reads the error stream, which can be null when there is no error body. The
     * finally block closes whichever stream was opened.
     */
    private HttpResponse handleResponse(HttpURLConnection conn) throws Exception {
        InputStream inputStream = null;
        try {
            int responseCode;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                // retry once if the first attempt fails
                responseCode = conn.getResponseCode();
            }
            // For example, a 404 reply takes its body from getErrorStream, so the error text still
            // reaches the caller.
            if (responseCode < 400) {
                inputStream = conn.getInputStream();
            } else {
                inputStream = conn.getErrorStream();
            }
            Map<String, String> headerMap = getResponseHeaders(conn);
            // -1 stands for "no Content-Length header", so the body is read until end of stream;
            // only an explicit 0 skips reading.
            int contentLength = -1;
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("content-length")) {
                    List<String> value = entry.getValue();
                    if (value != null && value.size() > 0) {
                        // Only the first value is used; a value that is not an integer throws
                        // NumberFormatException out of this method, and the caller's catch sends a
                        // close-only reply.
                        contentLength = Integer.parseInt(value.get(0));
                    }
                }
            }

            byte[] data;
            if(contentLength != 0 && inputStream != null) {
                List<ByteBuffer> dataList = new ArrayList<ByteBuffer>();
                // Each read of up to 1024 bytes is copied into a buffer of exactly that size, so a
                // 2500-byte body read as 1024, 1024 and 452 bytes gives a 2500-byte total.
                int len = -1, totalLen = 0;
                byte[] buf = new byte[1024];
                while ((len = inputStream.read(buf)) != -1){
                    ByteBuffer lastBuffer = ByteBuffer.allocate(len);
                    lastBuffer.put(buf, 0, len);
                    dataList.add(lastBuffer);
                    totalLen += len;
                }

                ByteBuffer completeBuffer = ByteBuffer.allocate(totalLen);
                // After put, each buffer's position sits at its end; the flip resets the position
                // to 0 and sets the limit to the bytes read, so completeBuffer.put copies exactly
                // those bytes.
                for(ByteBuffer buffer: dataList) {
                    ((Buffer) buffer).flip();
                    completeBuffer.put(buffer);
                }
                data = completeBuffer.array();
            } else {
                data = new byte[0];
            }
            HttpResponse response = new HttpResponse();
            response.setStatusCode(responseCode);
            response.setHeaders(headerMap);
            response.setData(data);
            return response;
        } finally {
            if (inputStream != null){
                inputStream.close();
            }
        }
    }

    /**
     * Each verb method queues an HttpRunnable and returns at once; the result reaches the script
     * later through callJsFunc under the same callbackID.
     */
    public void get(final Activity activity, final String params, final int callbackID) throws Exception  {
        HttpRunnable runnable = new HttpRunnable(activity, "GET", params, callbackID);
        executor.execute(runnable);
    }

    public void post(final Activity activity, final String params, final int callbackID) throws Exception  {
        HttpRunnable runnable = new HttpRunnable(activity, "POST", params, callbackID);
        executor.execute(runnable);
    }

    public void put(final Activity activity, final String params, final int callbackID) throws Exception  {
        HttpRunnable runnable = new HttpRunnable(activity, "PUT", params, callbackID);
        executor.execute(runnable);
    }

    public void delete(final Activity activity, final String params, final int callbackID) throws Exception  {
        HttpRunnable runnable = new HttpRunnable(activity, "DELETE", params, callbackID);
        executor.execute(runnable);
    }

    /**
     * Runs the URL through formatUrl before downloading.
     */
    public void getFile(final Activity activity, final String params, final int callbackID) throws Exception {
        _getFile(activity, params, callbackID, false);
    }

    /**
     * Uses the URL exactly as given, for callers that have already encoded it.
     */
    public void getFileUriEncoded(final Activity activity, final String params, final int callbackID) throws Exception {
        _getFile(activity, params, callbackID, true);
    }

    /**
     * Passes uriEncoded true, so upload URLs are never run through formatUrl.
     */
    public void postFile(final Activity activity, final String params, final int callbackID) throws Exception {
        _postFile(activity, params, callbackID, true);
    }

    /**
     * Queues a download whose Runnable holds a redirect counter, shared by the nested doGet calls
     * that one 302 chain makes.
     */
    private void _getFile(final Activity activity, final String params, final int callbackID, final boolean uriEncoded) throws Exception {
        executor.execute(new Runnable() {
            // Counts manual 302 hops for this one download; the 21st 302 ends the request with a
            // failure reply.
            private int redirects = 0;

            @Override
            public void run() {
                try {
                    String method = "getFile";
                    Log.d("XCAHost", method);
                    JSONTokener jsonTokener = new JSONTokener(params);
                    JSONObject par = new JSONObject(jsonTokener);
                    String url = par.getString("url");

                    // Unlike resolveParam, headers here keep any Content-Length key, and an empty
                    // headers object ends up as null.
                    if(!uriEncoded) {
                        url = formatUrl(url);
                    }

                    Log.d("HOST-GET_FILE-URL",url);

                    String userName = par.has("user") ? par.getString("user") : null;
                    String password = par.has("password") ? par.getString("password") : null;

                    Header[] headers;
                    if(par.has("headers")) {
                        List<Header> headerList = new ArrayList<Header>(0);
                        JSONObject headersObj = par.getJSONObject("headers");
                        Iterator<?> headerEntries = headersObj.keys();
                        while (headerEntries.hasNext()) {
                            String key = (String) headerEntries.next();
                            BasicHeader header = new BasicHeader(key, headersObj.getString(key));
                            headerList.add(header);
                        }
                        headers = headerList.size() > 0 ? headerList.toArray(new Header[headerList.size()]) : null;
                    } else {
                        headers = null;
                    }
                    // doGet sends its own replies, so exceptions caught here mostly come from
                    // parsing the params or the URL before the request starts.
                    this.doGet(activity, url, userName, password, headers, callbackID);
                } catch (Exception e) {
                    try {
                        Log.w("XCAHost", "httprequest get file request failure",e);
                        JSONObject resultJSON = new JSONObject();
                        resultJSON.put("close", 1);
                        callback.get().callJsFunc(callbackID, resultJSON.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            }

            // Downloads url into a temp file. It uses fixed 20-second connect and read timeouts
            // and reads no "timeout" param. Only a 200 reply saves a file, a 302 is followed by
            // hand, and any other status is reported with its status and headers but no body.
            private void doGet(Activity activity, String url, String userName, String password, Header[] headers, int callbackID) throws Exception {
                InputStream in = null;
                FileOutputStream fileOut = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn instanceof HttpsURLConnection) {
                        if(sslSocketFactory != null) {
                            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                            ((HttpsURLConnection) conn).setHostnameVerifier(nullVerifier);
                        }
                    }
                    // Caching is turned off so every download goes to the server.
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod("GET");
                    if(headers != null) {
                        for (Header header : headers) {
                            conn.addRequestProperty(header.getName(), header.getValue());
                        }
                    }
                    // Asks the server to close the connection after this response.
                    conn.addRequestProperty("Connection","close");
                    if(userName != null && password != null) {
                        // Basic Authorization
                        conn.addRequestProperty("Authorization","Basic " + Base64.encodeToString((userName + ":" + password).getBytes("UTF-8"), false));
                    }
                    // getResponseCode sends the request and waits for the status line, so every
                    // request property must be set before this line.
                    int statusCode = conn.getResponseCode();
                    Map<String, String> responseHeaders = getResponseHeaders(conn);

                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        in = conn.getInputStream();

                        // createTempFile adds its own random part to the millisecond prefix and a
                        // ".tmp" suffix, so concurrent downloads get distinct files; the file is
                        // left in the cache directory for the caller.
                        File tmpFile = File.createTempFile("XCAHost_" + System.currentTimeMillis(), null, activity.getCacheDir());

                        fileOut = new FileOutputStream(tmpFile);

                        int len = -1;
                        byte[] buf = new byte[1024];
                        while ((len = in.read(buf)) != -1){
                            fileOut.write(buf, 0, len);
                        }
                        // Flushes every byte to the file before its path is reported, so the
                        // reader sees the complete download.
                        fileOut.flush();

                        JSONObject resultJSON = new JSONObject();
                        resultJSON.put("file", tmpFile.getAbsolutePath());
                        resultJSON.put("close", 1);
                        // A successful download reports only the file path and close, with no
                        // status or headers.
                        callback.get().callJsFunc(callbackID, resultJSON.toString());
                    } else {
                        if (statusCode == 302) {
                            String location = conn.getHeaderField("Location");
                            // redirects is only incremented when a Location is present. The nested
                            // doGet starts without credentials or headers and sends its own reply,
                            // and this frame's finally still disconnects the first connection
                            // after that call returns.
                            if (location != null && location.length() > 0 && ++redirects <= 20) {
                                // The connection follows redirects within its scheme itself; one to
                                // another scheme goes on without the credentials and custom headers.
                                doGet(activity, location, null, null, null, callbackID);
                            } else {
                                Log.w("XCAHost", "httprequest get redirect failure (no location or too many redirects)" + statusCode);
                                JSONObject resultJSON = new JSONObject();
                                resultJSON.put("close", 1);
                                callback.get().callJsFunc(callbackID, resultJSON.toString());
                            }
                        } else {
                            // Any status other than 200 or 302 is reported with status and
                            // headers; the error body is not read.
                            Log.w("XCAHost", "httprequest get file request failure" + statusCode);
                            JSONObject resultJSON = new JSONObject();
                            resultJSON.put("status", statusCode);
                            resultJSON.put("headers", new JSONObject(responseHeaders));
                            resultJSON.put("close", 1);
                            callback.get().callJsFunc(callbackID, resultJSON.toString());
                        }
                    }
                } catch (Exception e) {
                    // Connection errors, timeouts and temp-file errors all end up here and get a
                    // close-only reply with no status.
                    Log.w("XCAHost", "httprequest get file request failure", e);
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("close", 1);
                    callback.get().callJsFunc(callbackID, resultJSON.toString());
                } finally {
                    // Each close swallows its own IOException so that a failure in one does not
                    // skip the closes after it, and disconnect releases the connection.
                    if(in != null) {
                        try{in.close();}catch(IOException e){}
                    }
                    if(fileOut != null) {
                        try{fileOut.close();}catch(IOException e){}
                    }
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Queues an upload of a local file. The URL is escaped only when uriEncoded is false, which
     * postFile never passes.
     */
    private void _postFile(final Activity activity, final String params, final int callbackID, final boolean uriEncoded) throws Exception {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String method = "postFile";
                    Log.d("XCAHost", method);
                    JSONTokener jsonTokener = new JSONTokener(params);
                    JSONObject par = new JSONObject(jsonTokener);
                    String url = par.getString("url");

                    if(!uriEncoded) {
                        url = formatUrl(url);
                    }

                    // "file" is required and names the local file whose bytes become the request
                    // body.
                    String filePath = par.getString("file");

                    Log.d("XCAHost","HOST-POST_FILE-URL:" + url);
                    Log.d("XCAHost","HOST-POST_FILE-PATH:" + filePath);

                    String userName = par.has("user") ? par.getString("user") : null;
                    String password = par.has("password") ? par.getString("password") : null;

                    Header[] headers;
                    if(par.has("headers")) {
                        List<Header> headerList = new ArrayList<Header>(0);
                        JSONObject headersObj = par.getJSONObject("headers");
                        Iterator<?> headerEntries = headersObj.keys();
                        while (headerEntries.hasNext()) {
                            String key = (String) headerEntries.next();
                            BasicHeader header = new BasicHeader(key, headersObj.getString(key));
                            headerList.add(header);
                        }
                        headers = headerList.size() > 0 ? headerList.toArray(new Header[headerList.size()]) : null;
                    } else {
                        headers = null;
                    }
                    // doPost sends its own replies, so exceptions caught here mostly come from
                    // parsing the params.
                    this.doPost(activity, new File(filePath), url, userName, password, headers, callbackID);
                } catch (Exception e) {
                    try {

                        Log.w("XCAHost", "httprequest post file request failure",e);

                        JSONObject resultJSON = new JSONObject();
                        resultJSON.put("close", 1);
                        callback.get().callJsFunc(callbackID, resultJSON.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            // Streams file as the POST body. Fixed-length streaming mode sends it without
            // buffering the whole file in memory, and the ten-minute read timeout gives a large
            // upload time for the server to answer. Replies arrive in this order: status and
            // headers, one or more data messages, then end with close.
            private void doPost(Activity activity, File file, String url, String userName, String password, Header[] headers, int callbackID) throws Exception {
                OutputStream out = null;
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    FileChannel fromChannel = in.getChannel();

                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn instanceof HttpsURLConnection) {
                        if(sslSocketFactory != null) {
                            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                            ((HttpsURLConnection) conn).setHostnameVerifier(nullVerifier);
                        }
                    }
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(600000);
                    conn.setDoOutput(true);
                    // Must be set before the connection opens, and sends file.length() as the
                    // Content-Length; the transfer loop below checks that exactly that many bytes
                    // were written.
                    conn.setFixedLengthStreamingMode(file.length());
                    conn.setRequestMethod("POST");
                    if(headers != null) {
                        for (Header header : headers) {
                            conn.addRequestProperty(header.getName(), header.getValue());
                        }
                    }
                    conn.addRequestProperty("Connection","close");
                    // Added after the caller's headers, so the body is always labelled as raw
                    // bytes.
                    conn.addRequestProperty("Content-Type","application/octet-stream");
                    if(userName != null && password != null) {
                        // Basic Authorization
                        conn.addRequestProperty("Authorization","Basic " + Base64.encodeToString((userName + ":" + password).getBytes("UTF-8"), false));
                    }

                    // getOutputStream opens the connection and sends the request headers.
                    out = conn.getOutputStream();
                    WritableByteChannel toChannel = Channels.newChannel(out);
                    long size = file.length(), sent = 0, count;
                    // transferTo may move fewer bytes than asked, so the loop keeps going from the
                    // new offset; a transfer of 0 bytes stops the loop early.
                    while (sent < size && (count = fromChannel.transferTo(sent, size - sent, toChannel)) > 0) {
                        sent += count;
                    }
                    // For a 1000-byte file that stops after 600 bytes, this throws "file upload
                    // stopped after 600 of 1000 bytes" and the caller gets an error reply.
                    if (sent < size) {
                        throw new IOException("file upload stopped after " + sent + " of " + size + " bytes");
                    }

                    handleResponse(conn, callbackID);

                    // Sent only after handleResponse has delivered the status and every chunk.
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("end",true);
                    resultJSON.put("close", 1);
                    callback.get().callJsFunc(callbackID, resultJSON.toString());

                } catch (Exception e) {
                    Log.w("XCAHost", "httprequest post file request failure", e);
                    JSONObject resultJSON = new JSONObject();
                    // The error text is the exception message, or its toString when there is no
                    // message; a failure after the status message was sent means the caller
                    // receives both.
                    resultJSON.put("error",e.getMessage() != null ? e.getMessage() : e.toString());
                    resultJSON.put("close", 1);
                    callback.get().callJsFunc(callbackID, resultJSON.toString());
                } finally {
                    if(out != null) {
                        try{out.close();}catch(IOException e){}
                    }
                    if(in != null) {
                        try{in.close();}catch(IOException e){}
                    }
                }
            }

            // Streams the upload response back as it is read instead of in one reply. It first
            // sends status and headers, then one data message for each block of up to 1024 bytes,
            // decoded with the platform default charset. An empty or absent body sends a single
            // empty data message, and none of these messages carries close.
            private HttpResponse handleResponse(HttpURLConnection conn, int callbackID) throws Exception {
                InputStream inputStream = null;
                try {
                    int responseCode;
                    try {
                        responseCode = conn.getResponseCode();
                    } catch (IOException e) {
                        // retry once if the first attempt fails
                        responseCode = conn.getResponseCode();
                    }
                    // A status below 400 reads the normal stream and any other status reads the
                    // error stream, which may be null.
                    if (responseCode < 400) {
                        inputStream = conn.getInputStream();
                    } else {
                        inputStream = conn.getErrorStream();
                    }
                    Map<String, String> headerMap = getResponseHeaders(conn);
                    int contentLength = -1;
                    for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                        if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("content-length")) {
                            List<String> value = entry.getValue();
                            if (value != null && value.size() > 0) {
                                // A value that is not an integer throws NumberFormatException,
                                // which doPost turns into an error reply.
                                contentLength = Integer.parseInt(value.get(0));
                            }
                        }
                    }

                    Log.d("HTTP-POST-FILE","status code:" + responseCode);
                    Log.d("HTTP-POST-FILE","headers:" + new JSONObject(headerMap).toString());

                    JSONObject statusJSON = new JSONObject();
                    statusJSON.put("status",responseCode);
                    statusJSON.put("headers",new JSONObject(headerMap));
                    callback.get().callJsFunc(callbackID, statusJSON.toString());

                    // A status other than 200 is only logged here; the body is still passed to the
                    // caller.
                    if(responseCode != 200) {
                        Log.w("XCAHost", "httprequest post file request failure" + responseCode);
                    }

                    byte[] data;
                    if(contentLength != 0 && inputStream != null) {
                        List<ByteBuffer> dataList = new ArrayList<ByteBuffer>();
                        int len = -1, totalLen = 0;
                        byte[] buf = new byte[1024];
                        while ((len = inputStream.read(buf)) != -1){
                            ByteBuffer lastBuffer = ByteBuffer.allocate(len);
                            lastBuffer.put(buf, 0, len);
                            dataList.add(lastBuffer);
                            totalLen += len;

                            // lastBuffer holds exactly len bytes, so the string covers only the
                            // bytes just read and none from a previous read.
                            byte[] chunk_buf = lastBuffer.array();
                            Log.d("HTTP-POST-FILE","chunk data:" + new String(chunk_buf));

                            JSONObject chunkJSON = new JSONObject();
                            chunkJSON.put("data",new String(chunk_buf));
                            callback.get().callJsFunc(callbackID, chunkJSON.toString());
                        }

                        ByteBuffer completeBuffer = ByteBuffer.allocate(totalLen);
                        for(ByteBuffer buffer: dataList) {
                            ((Buffer) buffer).flip();
                            completeBuffer.put(buffer);
                        }
                        data = completeBuffer.array();
                    } else {
                        data = new byte[0];

                        JSONObject chunkJSON = new JSONObject();
                        chunkJSON.put("data","");
                        callback.get().callJsFunc(callbackID, chunkJSON.toString());

                    }
                    HttpResponse response = new HttpResponse();
                    response.setStatusCode(responseCode);
                    response.setHeaders(headerMap);
                    response.setData(data);
                    return response;
                } finally {
                    if (inputStream != null){
                        inputStream.close();
                    }
                }
            }
        });
    }

    private String formatUrl(String url) throws MalformedURLException, URISyntaxException, UnsupportedEncodingException {
        URL _url = new URL(url);
        String protocol = _url.getProtocol(); // http | https
        String host = _url.getHost(); // www.google.com
        int port = _url.getPort();
        String authority = _url.getUserInfo();

        String path = _url.getPath(); // /search/
        // An empty path or a bare "/" is left as it is. Splitting on "/" drops empty segments, so
        // "/a//b/" becomes "/a/b/", with the trailing slash added back below.
        if(path != null && path.length() > 0 && !path.equals("/")) {
            String[] pathFragments = path.split("/");
            StringBuilder sb = new StringBuilder();
            for(String fragment: pathFragments) {
                if(fragment.length() > 0) {
                    sb.append("/").append(UriEscape.escapeUriPathSegment(UriEscape.unescapeUriPath(fragment, "UTF-8"), "UTF-8"));
                }
            }
            if(path.charAt(path.length() - 1) == '/') {
                sb.append("/");
            }
            path = sb.toString();
        }
        String query = _url.getQuery(); // cate=1&arg=2
        // A query that contains "/" is left as it is. Pairs split at the first "=", so only the
        // key and the rest of the text are escaped separately, and empty parts from "&&" are
        // dropped.
        if(query != null && query.length() > 0 && query.indexOf("/") == -1) {
            String[] queryFragments = query.split("&");
            StringBuilder sb = new StringBuilder();
            for(String fragment: queryFragments) {
                if(fragment != null && fragment.length() > 0) {
                    int pos = fragment.indexOf("=");
                    if(pos >= 0 && pos < fragment.length()) {
                        String key = fragment.substring(0, pos);
                        String value = fragment.substring(pos + 1);
                        value = UriEscape.unescapeUriQueryParam(value);
                        key = UriEscape.escapeUriQueryParam(UriEscape.unescapeUriQueryParam(key));
                        value = UriEscape.escapeUriQueryParam(value);
                        sb.append(key).append("=").append(value).append("&");
                    } else if(pos < 0) {
                        String frag = UriEscape.escapeUriQueryParam(UriEscape.unescapeUriQueryParam(fragment));
                        sb.append(frag).append("&");
                    }
                }
            }
            query = sb.toString();
            // Drops the trailing "&"; Math.max keeps this at 0 when every part was empty, and an
            // empty query then adds no "?".
            query = query.substring(0, Math.max(0, query.length() - 1));
        }
        String ref = _url.getRef();

        StringBuilder sb = new StringBuilder();
        sb.append(protocol).append("://");
        if(authority != null) {
            sb.append(authority).append("@");
        }
        if(host != null) {
            sb.append(host);
        }
        // getPort returns -1 when the URL names no port, so only an explicit port such as ":8080"
        // is written back.
        if(port > 0) {
            sb.append(":").append(port);
        }
        if(path != null) {
            sb.append(path);
        }
        if(query != null && query.length() > 0) {
            sb.append("?").append(query);
        }
        if(ref != null) {
            sb.append("#").append(ref);
        }

        return sb.toString();
    }

    /**
     * Carries one text request's arguments to a pool thread; one instance is made for each verb
     * call.
     */
    private class HttpRunnable implements Runnable {

        private Activity activity;
        private String method;
        private String params;
        private int callbackID;

        private HttpRunnable(Activity activity, String method, String params, int callbackID) {
            this.activity = activity;
            this.method = method;
            this.params = params;
            this.callbackID = callbackID;
        }

        @Override
        public void run() {
            Log.d("XCAHost", method);
            try {
                // Bad JSON, a missing url or a malformed URL fails here and gets the close-only
                // reply from the catch below.
                Param param = resolveParam(params);
                doMethod(activity, method, param, callbackID);
            } catch (Exception e) {
                try {
                    Log.e("XCAHost", "httprequest " + method + " request error", e);
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("close", 1);
                    callback.get().callJsFunc(callbackID, resultJSON.toString());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        /**
         * Sends the request described by param and always replies with "data", "status" and
         * "headers" plus close, whatever the status; only the log level and text differ between
         * success and failure.
         */
        private void doMethod(Activity activity, String method, Param param, int callbackID) throws Exception {
            OutputStream os = null;
            try {

                HttpURLConnection conn = (HttpURLConnection) new URL(param.url).openConnection();
                if (conn instanceof HttpsURLConnection) {
                    if (sslSocketFactory != null) {
                        ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                        ((HttpsURLConnection) conn).setHostnameVerifier(nullVerifier);
                    }
                }
                conn.setUseCaches(false);
                conn.setConnectTimeout(param.timeout);
                conn.setReadTimeout(param.timeout);
                // Only PUT and POST set doOutput; GET and DELETE go out without it.
                if(method.toLowerCase().equals("put") || method.toLowerCase().equals("post")) {
                    conn.setDoOutput(true); // 有输出的请求
                }
                conn.setRequestMethod(method);
                // Redirect following is left at the connection default unless the caller set
                // allowRedirect false, in which case a redirect's status and headers are reported
                // as they are.
                if(!param.allowRedirect) {
                    conn.setInstanceFollowRedirects(false);
                }
                if(param.headers != null) {
                    for (Header header : param.headers) {
                        conn.addRequestProperty(header.getName(), header.getValue());
                    }
                }
                if(param.username != null && param.password != null) {
                    // Basic Authorization
                    conn.addRequestProperty("Authorization","Basic " + Base64.encodeToString((param.username + ":" + param.password).getBytes("UTF-8"), false));
                }
                // The body is written before handleResponse reads the status, so the status read
                // comes after the whole request has been sent.
                if (param.data != null) {
                    os = conn.getOutputStream();
                    os.write(param.data.getBytes(param.encoding));
                    os.flush();
                }
                HttpResponse result = handleResponse(conn);
                int statusCode = result.getStatusCode();
                // The body is decoded with the same encoding used for the request, so a UTF-8
                // request expects a UTF-8 reply.
                String response = new String(result.getData(), param.encoding);
                // 200 and 204 are logged as success; any other status is logged as a warning but
                // produces the same reply fields.
                if (statusCode == 200 || statusCode == 204) {
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("data", response);
                    resultJSON.put("status", statusCode);
                    resultJSON.put("headers", new JSONObject(result.getHeaders()));
                    resultJSON.put("close", 1);
                    callback.get().callJsFunc(callbackID, resultJSON.toString());
                } else {
                    Log.w("XCAHost", "HTTPRequest " + method + " failed with code "+ statusCode + ": " + param.url);
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("data", response);
                    resultJSON.put("status", statusCode);
                    resultJSON.put("headers",new JSONObject(result.getHeaders()));
                    resultJSON.put("close", 1);
                    callback.get().callJsFunc(callbackID, resultJSON.toString());
                }
            } catch (Exception e) {
                // Timeouts, refused connections and response read errors end here; only the method
                // and URL are logged, and the caller gets a reply holding close alone.
                Log.e("XCAHost", "HTTPRequest " + method + " failed: " + param.url);
                JSONObject resultJSON = new JSONObject();
                resultJSON.put("close", 1);
                callback.get().callJsFunc(callbackID, resultJSON.toString());
            } finally {
                // Closes the request body stream when one was opened, including after a failure.
                if(os != null) {
                    os.close();
                }
            }
        }
    }

    /**
     * Filled in by resolveParam and read by doMethod; the constructor's allowRedirect default
     * matches the default resolveParam applies.
     */
    private class Param {
        private String url;
        private String username;
        private String password;
        private String data;
        private Header[] headers;
        private String encoding;
        private int timeout;
        private boolean allowRedirect;

        Param() {
            this.allowRedirect = true;
        }
    }

    /**
     * Status, flattened headers and raw body bytes read by handleResponse; the body is left as
     * bytes so doMethod can decode it with the request's encoding.
     */
    private class HttpResponse {

        private int statusCode;
        private Map<String, String> headers;
        private byte[] data;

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

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }

    /**
     * An immutable name and value pair added to a connection with addRequestProperty; BasicHeader
     * is the subclass used to build them.
     */
    private abstract class Header {

        private String name;
        private String value;

        private Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Adds nothing to Header and gives the other request code a concrete type to construct.
     */
    private class BasicHeader extends Header {

        private BasicHeader(String name, String value) {
            super(name, value);
        }
    }

}
