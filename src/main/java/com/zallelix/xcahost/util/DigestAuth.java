package com.zallelix.xcahost.util;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP Digest authentication (RFC 2617) for GET requests: MD5 or MD5-sess, with qop "auth" when
 * the server offers it and the older form without qop otherwise.
 */
public class DigestAuth {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** One challenge answered: what the next request on the same nonce needs. */
    public static class DigestAuthParam {
        private String username;
        private String realm;
        private String nonce;
        private String opaque;
        private String algorithm;
        private String qop;
        private String method;
        private String uri;
        private String ha1;
        private String cnonce;
        private int nc;
        private String header;

        public String getHeader() {
            return header;
        }
    }

    /**
     * Answers the Digest challenge in the WWW-Authenticate response header.
     */
    public static DigestAuthParam getDigestAuthHeader(URL url, String method,
            Map<String, String> headers, String username, String password) {
        Map<String, String> challenge = parseChallenge(getHeader(headers, "WWW-Authenticate"));
        DigestAuthParam param = new DigestAuthParam();
        param.username = username != null ? username : "";
        param.realm = valueOf(challenge.get("realm"));
        param.nonce = valueOf(challenge.get("nonce"));
        param.opaque = challenge.get("opaque");
        param.algorithm = challenge.get("algorithm");
        String qop = challenge.get("qop");
        if (qop != null) {
            for (String q : qop.split(",")) {
                if (q.trim().equalsIgnoreCase("auth")) {
                    param.qop = "auth";
                }
            }
        }
        param.method = method;
        String path = url.getPath();
        param.uri = (path == null || path.length() == 0 ? "/" : path)
                + (url.getQuery() != null ? "?" + url.getQuery() : "");
        param.cnonce = newCnonce();
        param.ha1 = md5(param.username + ":" + param.realm + ":" + valueOf(password));
        if ("MD5-sess".equalsIgnoreCase(param.algorithm)) {
            param.ha1 = md5(param.ha1 + ":" + param.nonce + ":" + param.cnonce);
        }
        param.nc = 1;
        param.header = buildHeader(param);
        return param;
    }

    /**
     * Moves param on to the next request on the same nonce (nc counted up, a new cnonce) and
     * returns it, or null when the challenge had no qop and the nonce cannot be reused.
     */
    public static DigestAuthParam getNextDigestAuthHeader(DigestAuthParam param) {
        if (param == null || param.qop == null) {
            return null;
        }
        param.nc++;
        // MD5-sess binds H(A1) to the first cnonce, so that one stays.
        if (!"MD5-sess".equalsIgnoreCase(param.algorithm)) {
            param.cnonce = newCnonce();
        }
        param.header = buildHeader(param);
        return param;
    }

    private static String buildHeader(DigestAuthParam p) {
        String ha2 = md5(p.method + ":" + p.uri);
        String nc = String.format(Locale.US, "%08x", p.nc);
        String response = p.qop != null
                ? md5(p.ha1 + ":" + p.nonce + ":" + nc + ":" + p.cnonce + ":" + p.qop + ":" + ha2)
                : md5(p.ha1 + ":" + p.nonce + ":" + ha2);
        StringBuilder sb = new StringBuilder("Digest ");
        sb.append("username=\"").append(quote(p.username)).append('"');
        sb.append(", realm=\"").append(quote(p.realm)).append('"');
        sb.append(", nonce=\"").append(quote(p.nonce)).append('"');
        sb.append(", uri=\"").append(quote(p.uri)).append('"');
        if (p.algorithm != null) {
            sb.append(", algorithm=").append(p.algorithm);
        }
        sb.append(", response=\"").append(response).append('"');
        if (p.opaque != null) {
            sb.append(", opaque=\"").append(quote(p.opaque)).append('"');
        }
        if (p.qop != null) {
            sb.append(", qop=").append(p.qop);
            sb.append(", nc=").append(nc);
            sb.append(", cnonce=\"").append(p.cnonce).append('"');
        }
        return sb.toString();
    }

    /** The name="value" pairs after "Digest", names in lower case, quotes and escapes removed. */
    private static Map<String, String> parseChallenge(String header) {
        Map<String, String> map = new HashMap<>();
        if (header == null) {
            return map;
        }
        String s = header.trim();
        if (s.regionMatches(true, 0, "Digest", 0, 6)) {
            s = s.substring(6);
        }
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
                i++;
            }
            int eq = s.indexOf('=', i);
            if (i >= n || eq < 0) {
                break;
            }
            String name = s.substring(i, eq).trim().toLowerCase(Locale.US);
            if (name.indexOf(' ') >= 0) {
                // another scheme's challenge begins here
                break;
            }
            i = eq + 1;
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            StringBuilder value = new StringBuilder();
            if (i < n && s.charAt(i) == '"') {
                i++;
                while (i < n && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    value.append(s.charAt(i++));
                }
                i++;
            } else {
                while (i < n && s.charAt(i) != ',') {
                    value.append(s.charAt(i++));
                }
            }
            if (!map.containsKey(name)) {
                map.put(name, value.toString().trim());
            }
        }
        return map;
    }

    private static String getHeader(Map<String, String> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static String newCnonce() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return Util.toHex(bytes).toLowerCase(Locale.US);
    }

    private static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return Util.toHex(md.digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String valueOf(String s) {
        return s != null ? s : "";
    }

    private static String quote(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
