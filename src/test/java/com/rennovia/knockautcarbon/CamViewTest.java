package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.zallelix.xcahost.webcamview.XCWebCamViewHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CamViewTest extends BridgeTestBase {
    /**
     * Peer threads write this list and the test thread reads it, hence the copy-on-write list.
     * Entries are a bare path, or a path followed by the status sent, for the paths whose status
     * matters.
     */
    private final List<String> served = new CopyOnWriteArrayList<String>();

    @Before
    public void freshCamViewHandler() {
        // each case starts as a new process does, with view ids from 1
        ReflectionHelpers.setStaticField(XCWebCamViewHandler.class, "instance", null);
        startActivity();
    }

    @Test
    public void camViewsAddShowHideUpdateAndRemove() throws Exception {
        // base ends at the port with the opening quote already in place. Each source string
        // appends its path and the closing quote.
        ServerSocket server = startPeer(this::serve);
        String base = "\"http://127.0.0.1:" + server.getLocalPort();
        try {
            ViewGroup main = (ViewGroup) activity.findViewById(R.id.main_view);
            float density = activity.getResources().getDisplayMetrics().density;
            // A scale of 2 doubles width and height, so 100 by 50 becomes 200 by 100 dp, each then
            // multiplied by the density. left 10 is not doubled and becomes a 10 dp margin.
            String size = "\"width\": 100, \"height\": 50, \"scale\": 2, \"left\": 10, \"top\": 5, ";
            // There is one source of each kind, and their order fixes view ids 1 to 5. The HLS
            // source is last, so it is view 5 in the updateWelcomeUrl call below.
            String[] sources = {"\"mjpeg\": " + base + "/stream\"",
                    "\"jpeg\": " + base + "/snap.jpg\", \"username\": \"u\", \"password\": \"p\"",
                    "\"jpegPath\": " + base + "/path.xml\"", "\"jpegPage\": " + base + "/page.html\"",
                    "\"hls\": \"http://127.0.0.1/live.m3u8\", \"username\": \"u\", \"password\": \"p\""};
            List<View> views = new ArrayList<>();
            for (String source : sources) {
                int viewId = callJson("CAMVIEW", "add", "{" + size + source + "}").getInt("viewId");
                // Ids count up from 1 because the handler was created afresh.
                assertEquals(views.size() + 1, viewId);
                // Each added view is appended as the last child of the main view group.
                View view = main.getChildAt(main.getChildCount() - 1);
                assertEquals(Math.round(200 * density), view.getLayoutParams().width);
                assertEquals(Math.round(100 * density), view.getLayoutParams().height);
                assertEquals(Math.round(10 * density), ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin);
                // added while the splash shows, so hidden
                assertEquals(View.GONE, view.getVisibility());
                views.add(view);
            }
            // The loop may also end on the deadline. The asserts then report the whole served
            // list.
            long end = System.currentTimeMillis() + 10000;
            // /snap.jpg 200 only follows a valid Digest answer. /a.jpg and /b.jpg are only
            // requested after the view has read the bodies of /path.xml and /page.html.
            while (!served.containsAll(List.of("/stream", "/snap.jpg 200", "/path.xml", "/a.jpg", "/page.html", "/b.jpg"))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // The JPEG view first gets a 401 with a challenge, then retries with a response
            // computed from u and p.
            assertTrue(served.toString(), served.contains("/snap.jpg 401") && served.contains("/snap.jpg 200"));
            // /stream is answered with 404, but serve records the path all the same.
            assertTrue(served.toString(), served.containsAll(List.of("/stream", "/path.xml", "/a.jpg", "/page.html", "/b.jpg")));

            // The first child of the HLS container is the VideoView. Its private mUri and mHeaders
            // fields are read by reflection.
            VideoView video = (VideoView) ((ViewGroup) views.get(4)).getChildAt(0);
            assertEquals("http://127.0.0.1/live.m3u8", ReflectionHelpers.getField(video, "mUri").toString());
            Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
            // This is the Basic header built from the username and password given with the view.
            assertEquals("Basic dTpw", headers.get("Authorization"));
            // send does not wait for a reply. Idling the main looper runs the work posted there
            // before the URI is checked again.
            send("CAMVIEW", "updateWelcomeUrl", "{\"viewId\": 5, \"hls\": \"http://127.0.0.1/new.m3u8\"}");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("http://127.0.0.1/new.m3u8", ReflectionHelpers.getField(video, "mUri").toString());

            assertVisibility(views, "showAll", View.VISIBLE);
            assertVisibility(views, "hideAll", View.GONE);
            // removeAll detaches every view, so a null parent shows each has left the main view
            // group.
            send("CAMVIEW", "removeAll", "{}");
            shadowOf(Looper.getMainLooper()).idle();
            for (View view : views) {
                assertEquals(null, view.getParent());
            }
            // With no source key, add answers an error in place of a viewId.
            JSONObject invalid = callJson("CAMVIEW", "add", "{\"width\": 100, \"height\": 50}");
            assertEquals("videoinfo invalid", invalid.getString("error"));
        } finally {
            server.close();
        }
    }

    @Test
    public void camViewsAnswerALowerCaseDigestChallengeAndOneWithoutQop() throws Exception {
        ServerSocket server = startPeer(this::serveDigest);
        String base = "\"http://127.0.0.1:" + server.getLocalPort();
        try {
            // Two sources are challenged with a lower-case header name and qop, and one with a
            // challenge lacking qop.
            for (String source : new String[] {"\"jpeg\": " + base + "/lower.jpg\"", "\"mjpeg\": " + base + "/lower.mjpg\"",
                    "\"jpeg\": " + base + "/old.jpg\""}) {
                callJson("CAMVIEW", "add", "{\"width\": 100, \"height\": 50, \"username\": \"u\", \"password\": \"p\", " + source + "}");
            }
            long end = System.currentTimeMillis() + 10000;
            while (!(served.containsAll(List.of("/lower.jpg 200", "/lower.mjpg 200")) && Collections.frequency(served, "/old.jpg 200") >= 2)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // Each path logs a 401 and then a 200, so the host found the challenge despite the
            // lower-case header name.
            assertTrue(served.toString(), served.containsAll(List.of("/lower.jpg 401", "/lower.jpg 200", "/lower.mjpg 401", "/lower.mjpg 200")));
            // a challenge without qop is answered afresh for the next image
            assertTrue(served.toString(), Collections.frequency(served, "/old.jpg 200") >= 2);
        } finally {
            server.close();
        }
    }

    @Test
    public void hlsPlayButtonBeforeThePlayerIsReady() throws Exception {
        String url = "\"hls\": \"http://127.0.0.1/live.m3u8\"";
        int viewId = callJson("CAMVIEW", "add", "{\"width\": 100, \"height\": 50, " + url + "}").getInt("viewId");
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.main_view);
        // The second child of the HLS container is its play button, clicked here before any player
        // is ready.
        View play = ((ViewGroup) main.getChildAt(main.getChildCount() - 1)).getChildAt(1);
        play.performClick();
        // a login is asked for, then the url comes back
        send("CAMVIEW", "updateWelcomeUrl", "{\"viewId\": " + viewId + ", \"hls\": \"scop_error\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // After the update with the value scop_error, the button is left invisible.
        assertEquals(View.INVISIBLE, play.getVisibility());
        send("CAMVIEW", "updateWelcomeUrl", "{\"viewId\": " + viewId + ", " + url + "}");
        shadowOf(Looper.getMainLooper()).idle();
        // Once the real URL is restored, the button shows again.
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    /**
     * Sends function with empty params, runs the main looper and checks every view. The function
     * name serves as the assertion message.
     */
    private void assertVisibility(List<View> views, String function, int visibility) {
        send("CAMVIEW", function, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        for (View view : views) {
            assertEquals(function, visibility, view.getVisibility());
        }
    }

    /** A camera: /snap.jpg asks for Digest (user u, password p), /path.xml and /page.html name /a.jpg and /b.jpg. */
    private void serve(Socket socket) throws Exception {
        String[] request = readRequest(socket);
        String path = request[0], auth = request[1];
        // /path.xml gives a path attribute naming /a.jpg. /page.html gives an img tag with
        // ../b.jpg, which resolves against /page.html to /b.jpg. Every other path gets the
        // one-byte body x.
        String body = path.equals("/path.xml") ? "path=\"/a.jpg\"" : path.equals("/page.html") ? "<img src=\"../b.jpg\"/>" : "x";
        // /snap.jpg without a valid Digest gets 401 and /stream gets 404. Anything else, including
        // /snap.jpg with a valid answer, gets 200.
        int status = path.equals("/snap.jpg") && !digestValid(auth, path) ? 401 : path.equals("/stream") ? 404 : 200;
        served.add(path.equals("/snap.jpg") ? path + " " + status : path);
        // The challenge carries realm cam, nonce n1 and qop auth, the values digestValid computes
        // with.
        String challenge = status == 401 ? "WWW-Authenticate: Digest realm=\"cam\", nonce=\"n1\", qop=\"auth\"\r\n" : "";
        // The body is ASCII, so its length equals the byte count. Connection: close lets the peer
        // end the socket after this one response.
        socket.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nConnection: close\r\nContent-Length: " + body.length()
                + "\r\n" + challenge + "\r\n" + body).getBytes());
    }

    /** A camera asking for Digest (user u, password p): /old.jpg without qop, the others in a lower-case header. */
    private void serveDigest(Socket socket) throws Exception {
        String[] request = readRequest(socket);
        String path = request[0], auth = request[1];
        // Every path needs Digest here, so each is recorded with its status.
        int status = digestValid(auth, path) ? 200 : 401;
        served.add(path + " " + status);
        // /old.jpg gets a challenge without qop. The other paths get one whose header name is all
        // lower case.
        String challenge = status == 200 ? "" : path.equals("/old.jpg") ? "WWW-Authenticate: Digest realm=\"cam\", nonce=\"n1\"\r\n"
                : "www-authenticate: Digest realm=\"cam\", nonce=\"n1\", qop=\"auth\"\r\n";
        socket.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nConnection: close\r\nContent-Length: 1\r\n" + challenge + "\r\nx").getBytes());
    }

    /** The path of the request on socket and its Authorization value, or null without one. */
    private static String[] readRequest(Socket socket) throws Exception {
        // Only the request line and headers are read. Any request body is left unread.
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // The second token of a line such as GET /snap.jpg HTTP/1.1 is /snap.jpg.
        String path = in.readLine().split(" ")[1];
        String auth = null;
        // The loop stops at the blank line that ends the headers, or at the end of the stream.
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
            // The header name is matched case-insensitively over its 15 characters, including the
            // colon and space. If several Authorization lines arrive, the last one wins.
            if (line.regionMatches(true, 0, "Authorization: ", 0, 15)) {
                auth = line.substring(15);
            }
        }
        return new String[] {path, auth};
    }

    private static boolean digestValid(String auth, String path) throws Exception {
        if (auth == null || !auth.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> f = new HashMap<>();
        // Collects key=value pairs whether quoted or not. A value stops at a quote or comma, so
        // username="u", nc=00000001 gives username u and nc 00000001. Digest itself has no = and
        // is skipped.
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(auth);
        while (m.find()) {
            f.put(m.group(1), m.group(2));
        }
        // HA1 is md5 of u:cam:p and HA2 is md5 of GET and the path actually requested. With qop,
        // the response is md5 of HA1:n1:nc:cnonce:auth:HA2; without qop, it is md5 of HA1:n1:HA2.
        String response = f.containsKey("qop") ? md5(md5("u:cam:p") + ":n1:" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + md5("GET:" + path))
                : md5(md5("u:cam:p") + ":n1:" + md5("GET:" + path));
        // A header with no response field yields null, which never equals the computed string.
        return response.equals(f.get("response"));
    }

    private static String md5(String s) throws Exception {
        // %032x pads with zeros, since the BigInteger drops leading zero bytes. It gives the 32
        // lower-case hex digits Digest expects.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }

    /**
     * Lets the serve methods, which throw checked exceptions, be passed as method references.
     */
    private interface Peer {
        void serve(Socket socket) throws Exception;
    }

    /** A peer on 127.0.0.1 that serves each connection in turn until it is closed. */
    private static ServerSocket startPeer(Peer peer) throws Exception {
        // Port 0 picks a free port, and the socket listens on the loopback address only.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // A single background thread serves connections one after another.
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // A five-second read timeout keeps a silent client from holding the thread
                    // forever.
                    socket.setSoTimeout(5000);
                    peer.serve(socket);
                } catch (Exception e) {
                    // next connection, or closed
                }
            }
        }).start();
        return server;
    }
}
