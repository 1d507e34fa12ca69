package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import s3server.S3Server;

public class AwsTest extends BridgeTestBase {
    private static final byte[] BYTES = {1, 2, 3, 'o', 'b', 'j'};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startS3() throws Exception {
        File root = tmp.getRoot();
        // Lays out bucket/dir/key.bin on disk under the root the local S3 server is started on.
        new File(root, "bucket/dir").mkdirs();
        Files.write(new File(root, "bucket/dir/key.bin").toPath(), BYTES);
        // Port 0 takes a free port; the real one is read back for the endpoint.
        server = S3Server.start(root, 0);
        // The endpoint goes into a JVM-wide property, so stopS3 clears it and no later test
        // inherits it.
        System.setProperty("xcahost.s3.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopS3() {
        System.clearProperty("xcahost.s3.endpoint");
        server.stop(0);
    }

    private JSONObject get(String clientId, String key) throws Exception {
        return callJson("AWS", "getS3Object2File", "{\"clientID\":\"" + clientId + "\",\"bucket\":\"bucket\",\"key\":\"" + key + "\"}");
    }

    @Test
    public void buildGetAndReleaseClient() throws Exception {
        // The first client built answers id "0", the id the later calls name.
        assertEquals("0", callJson("AWS", "buildS3Client", "{\"accessKey\":\"a\",\"secretKey\":\"s\",\"sessionKey\":\"t\"}").getString("clientID"));
        File file = new File(get("0", "dir/key.bin").getString("file"));
        assertEquals(activity.getCacheDir(), file.getParentFile());
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        assertEquals("success", callJson("AWS", "releaseS3Client", "{\"clientID\":\"0\"}").getString("result"));
    }

    @Test
    public void missingKeyAndUnknownClientAnswerErrors() throws Exception {
        callJson("AWS", "buildS3Client", "{\"accessKey\":\"a\",\"secretKey\":\"s\",\"sessionKey\":\"t\"}");
        assertTrue(get("0", "dir/none.bin").getString("error").contains("NoSuchKey"));
        // Only client 0 has been built in this test, so client 1 is unknown.
        assertTrue(get("1", "dir/key.bin").has("error"));
    }
}
