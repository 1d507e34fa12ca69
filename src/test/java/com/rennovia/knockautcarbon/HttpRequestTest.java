/*
 * Tests the HTTPREQUEST module against a JDK HttpServer on 127.0.0.1. The server echoes the method
 * and body, reflects the request's Authorization back in an Auth header, and keeps the last
 * request's raw path, query, headers and body. The test thread reads these after each reply. A
 * peer is created before each test and stopped after it. The cases cover the four methods, Basic
 * credentials, a 404, a refused connection, downloads into the cache directory, URL encoding,
 * redirects between an added https peer and this one, and an upload answered in several replies.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpRequestTest extends BridgeTestBase {
    private HttpServer server;
    private String base;
    /**
     * Server handler threads write these fields and the test thread reads them once the reply has
     * arrived, hence volatile.
     */
    private volatile String lastPath;
    private volatile String lastQuery;
    private volatile Headers lastHeaders;
    private volatile byte[] lastBody;

    /** Answers method:body, with the request's Authorization in the response header Auth; /missing is a 404. */
    @Before
    public void startPeer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before anything is sent, so lastBody holds exactly what the
            // host uploaded.
            lastBody = exchange.getRequestBody().readAllBytes();
            lastPath = exchange.getRequestURI().getRawPath();
            lastQuery = exchange.getRequestURI().getRawQuery();
            lastHeaders = exchange.getRequestHeaders();
            boolean missing = lastPath.equals("/missing");
            byte[] out = (missing ? "nope" : exchange.getRequestMethod() + ":"
                    + new String(lastBody, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // String.valueOf turns a missing Authorization into the text null, which the first
            // test expects.
            exchange.getResponseHeaders().set("Auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.sendResponseHeaders(missing ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // base is the start of the JSON params, ending at the port. Callers append the path, the
        // closing quote and any further keys.
        base = "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopPeer() {
        server.stop(0);
    }

    @Test
    public void methodsAnswerStatusHeadersAndBody() throws Exception {
        JSONObject get = callJson("HTTPREQUEST", "get", base + "/echo\"}");
        assertEquals(200, get.getInt("status"));
        assertEquals("GET:", get.getString("data"));
        assertEquals("null", get.getJSONObject("headers").getString("Auth"));
        assertEquals("POST:a=1", callJson("HTTPREQUEST", "post", base + "/echo\",\"data\":\"a=1\"}").getString("data"));
        assertEquals("PUT:x", callJson("HTTPREQUEST", "put", base + "/echo\",\"data\":\"x\"}").getString("data"));
        assertEquals("DELETE:", callJson("HTTPREQUEST", "delete", base + "/echo\"}").getString("data"));
        JSONObject auth = callJson("HTTPREQUEST", "get", base + "/echo\",\"user\":\"user\",\"password\":\"pass\"}");
        // With user and password set, the host sends a Basic header built from them.
        assertEquals("Basic dXNlcjpwYXNz", auth.getJSONObject("headers").getString("Auth"));
    }

    @Test
    public void notFoundAnswersStatusAndBodyUnreachableAnswersClose() throws Exception {
        JSONObject missing = callJson("HTTPREQUEST", "get", base + "/missing\"}");
        assertEquals(404, missing.getInt("status"));
        assertEquals("nope", missing.getString("data"));
        int port;
        // The port is bound and released at once, so nothing listens there and the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        JSONObject refused = callJson("HTTPREQUEST", "get", "{\"url\":\"http://127.0.0.1:" + port + "/\"}");
        // A refused connection answers close 1 with no data key, rather than a status.
        assertEquals(1, refused.getInt("close"));
        assertFalse(refused.has("data"));
    }

    @Test
    public void getFileWritesBodyToCacheFile() throws Exception {
        // The space in the path is sent as %20 by getFile.
        String path = callJson("HTTPREQUEST", "getFile", base + "/f/a b.txt\"}").getString("file");
        assertTrue(path.startsWith(activity.getCacheDir().getAbsolutePath()));
        assertEquals("GET:", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals("/f/a%20b.txt", lastPath);
        // an encoded URL is taken as it stands
        callJson("HTTPREQUEST", "getFileUriEncoded", base + "/f/a%20b.txt\"}");
        assertEquals("/f/a%20b.txt", lastPath);
    }

    @Test
    public void encodedPathAndQueryAreNotEncodedAgain() throws Exception {
        // The %20 and %2F already present stay as they are rather than becoming %2520 and %252F.
        callJson("HTTPREQUEST", "get", base + "/f/a%20b%2Fc.txt?k%20y=v%20w\"}");
        assertEquals("/f/a%20b%2Fc.txt", lastPath);
        assertEquals("k%20y=v%20w", lastQuery);
    }

    /** A download redirected from https to http goes on without credentials and custom headers; a loop across schemes ends. */
    @Test
    public void getFileRedirectToAnotherSchemeDropsCredentialsAndEnds() throws Exception {
        HttpsServer tls = startTlsPeer();
        try {
            String http = "http://127.0.0.1:" + server.getAddress().getPort();
            String https = "https://127.0.0.1:" + tls.getAddress().getPort();
            // /down leads from https to http /echo. /loop on http and /back on https send each
            // other back and forth.
            redirect(tls, "/down", http + "/echo");
            redirect(tls, "/back", http + "/loop");
            redirect(server, "/loop", https + "/back");
            String path = callJson("HTTPREQUEST", "getFile", "{\"url\":\"" + https
                    + "/down\",\"user\":\"user\",\"password\":\"pass\",\"headers\":{\"X-Key\":\"k\"}}").getString("file");
            assertEquals("GET:", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            // lastHeaders belongs to the final http request to /echo, after the redirect from
            // https.
            assertFalse(lastHeaders.containsKey("Authorization"));
            assertFalse(lastHeaders.containsKey("X-Key"));
            // Starting at http /loop, the redirects keep switching scheme; the host stops and
            // answers close without a file.
            JSONObject loop = callJson("HTTPREQUEST", "getFile", "{\"url\":\"" + http + "/loop\"}");
            assertEquals(1, loop.getInt("close"));
            assertFalse(loop.has("file"));
        } finally {
            tls.stop(0);
            // The trust store properties set by startTlsPeer are cleared so they do not carry into
            // later tests.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    /** An https peer on 127.0.0.1 with a new self-signed certificate, which the platform trust store is set to trust. */
    private HttpsServer startTlsPeer() throws Exception {
        File store = new File(activity.getCacheDir(), "peer.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-alias", "peer", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the defaults.
        context.init(keyManagers.getKeyManagers(), null, null);
        // The JVM trust store is pointed at the same PKCS12 file, so the client accepts the peer's
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context));
        tls.start();
        return tls;
    }

    private static void redirect(HttpServer peer, String path, String location) {
        peer.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Location", location);
            // A 302 with length -1 sends the Location header and no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
    }

    @Test
    public void postFileSendsFileBytes() throws Exception {
        File file = new File(activity.getCacheDir(), "up.bin");
        byte[] bytes = {0, 1, (byte) 0xFF, 'z'};
        Files.write(file.toPath(), bytes);
        int id = send("HTTPREQUEST", "postFile", base + "/up\",\"file\":\"" + file.getAbsolutePath() + "\"}");
        // status, the body's one chunk, end
        List<String> replies = replies(id, 3, 10000);
        assertEquals(200, new JSONObject(replies.get(0)).getInt("status"));
        assertTrue(new JSONObject(replies.get(2)).getBoolean("end"));
        // Bytes 0 and 0xFF reach the server unchanged.
        assertArrayEquals(bytes, lastBody);
    }
}
