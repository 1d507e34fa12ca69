package com.zallelix.xcahost.util;

/**
 * Base64 through the JDK's MIME codec.
 */
public class Base64 {

    private static final java.util.Base64.Encoder LINE_ENCODER =
            java.util.Base64.getMimeEncoder(76, new byte[] {'\n'});

    /** Encodes input; with lineBreaks the output is broken every 76 characters with "\n". */
    public static String encodeToString(byte[] input, boolean lineBreaks) {
        java.util.Base64.Encoder encoder = lineBreaks ? LINE_ENCODER : java.util.Base64.getEncoder();
        return encoder.encodeToString(input);
    }

    /**
     * Decodes str, skipping line breaks and other characters outside the alphabet.
     * @throws IllegalArgumentException if the input is not valid Base64
     */
    public static byte[] decode(String str) {
        return java.util.Base64.getMimeDecoder().decode(str);
    }
}
