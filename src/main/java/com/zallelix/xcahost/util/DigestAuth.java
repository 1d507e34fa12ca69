package com.zallelix.xcahost.util;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Digest authentication (RFC 2617, MD5), with qop "auth" when the server offers it and the
 * older form without qop otherwise.
 */
public class DigestAuth {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern PAIR = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

    /** One challenge answered: what the next request on the same nonce needs. */
    public static class DigestAuthParam {
        private String username;
        private String realm;
        private String nonce;
        private String opaque;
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
        Map<String, String> challenge = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if ("WWW-Authenticate".equalsIgnoreCase(entry.getKey())) {
                Matcher m = PAIR.matcher(entry.getValue());
                while (m.find()) {
                    challenge.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
                }
            }
        }
        DigestAuthParam param = new DigestAuthParam();
        param.username = username;
        param.realm = challenge.get("realm");
        param.nonce = challenge.get("nonce");
        param.opaque = challenge.get("opaque");
        String qop = challenge.get("qop");
        param.qop = qop != null && qop.matches("(?i)(.*,)?\\s*auth\\s*(,.*)?") ? "auth" : null;
        param.method = method;
        String path = url.getPath();
        param.uri = (path.length() == 0 ? "/" : path) + (url.getQuery() != null ? "?" + url.getQuery() : "");
        param.ha1 = md5(username + ":" + param.realm + ":" + password);
        param.nc = 1;
        param.cnonce = newCnonce();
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
        param.cnonce = newCnonce();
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
        sb.append("username=\"").append(p.username).append('"');
        sb.append(", realm=\"").append(p.realm).append('"');
        sb.append(", nonce=\"").append(p.nonce).append('"');
        sb.append(", uri=\"").append(p.uri).append('"');
        sb.append(", response=\"").append(response).append('"');
        if (p.opaque != null) {
            sb.append(", opaque=\"").append(p.opaque).append('"');
        }
        if (p.qop != null) {
            sb.append(", qop=").append(p.qop).append(", nc=").append(nc);
            sb.append(", cnonce=\"").append(p.cnonce).append('"');
        }
        return sb.toString();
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
}
