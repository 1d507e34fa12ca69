package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class HttpRequestTest extends BridgeTestBase {
    private HttpServer server;
    private String base;
    private volatile String lastPath;
    private volatile byte[] lastBody;

    /** Answers method:body, with the request's Authorization in the response header Auth; /missing is a 404. */
    @Before
    public void startPeer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastBody = exchange.getRequestBody().readAllBytes();
            lastPath = exchange.getRequestURI().getRawPath();
            boolean missing = lastPath.equals("/missing");
            byte[] out = (missing ? "nope" : exchange.getRequestMethod() + ":"
                    + new String(lastBody, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.sendResponseHeaders(missing ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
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
        assertEquals("Basic dXNlcjpwYXNz", auth.getJSONObject("headers").getString("Auth"));
    }

    @Test
    public void notFoundAnswersStatusAndBodyUnreachableAnswersClose() throws Exception {
        JSONObject missing = callJson("HTTPREQUEST", "get", base + "/missing\"}");
        assertEquals(404, missing.getInt("status"));
        assertEquals("nope", missing.getString("data"));
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        JSONObject refused = callJson("HTTPREQUEST", "get", "{\"url\":\"http://127.0.0.1:" + port + "/\"}");
        assertEquals(1, refused.getInt("close"));
        assertFalse(refused.has("data"));
    }

    @Test
    public void getFileWritesBodyToCacheFile() throws Exception {
        String path = callJson("HTTPREQUEST", "getFile", base + "/f/a b.txt\"}").getString("file");
        assertTrue(path.startsWith(activity.getCacheDir().getAbsolutePath()));
        assertEquals("GET:", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals("/f/a%20b.txt", lastPath);
        // an encoded URL is taken as it stands
        callJson("HTTPREQUEST", "getFileUriEncoded", base + "/f/a%20b.txt\"}");
        assertEquals("/f/a%20b.txt", lastPath);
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
        assertArrayEquals(bytes, lastBody);
    }
}
