/* Stand-in for an S3 server, for tests and tries: serves GET /bucket/key from a folder's
 * bucket/key files on 127.0.0.1, with S3's ETag (the quoted hex MD5 of the bytes) that the SDK
 * checks; a missing file answers S3's NoSuchKey error. Point the app at it with the system property
 * xcahost.s3.endpoint=http://127.0.0.1:PORT. Try it: java -cp target/classes s3server.S3Server FOLDER [PORT] */
package s3server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class S3Server {
    /** Starts serving root on 127.0.0.1:port (0 picks a free port); stop the answer with stop(0). */
    public static HttpServer start(final File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath());
                // HEAD and other methods get NoSuchKey here, unlike S3, which answers HEAD with
                // the object's headers.
                boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                        && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
                byte[] body = found ? Files.readAllBytes(file.toPath())
                        : "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>"
                        .getBytes(StandardCharsets.UTF_8);
                if (found) {
                    exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
                }
                exchange.getResponseHeaders().set("Content-Type", found ? "application/octet-stream" : "application/xml");
                // an empty object is sent with no body, as 0 here would mean chunked
                exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    private static String md5Hex(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("S3 stand-in serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
