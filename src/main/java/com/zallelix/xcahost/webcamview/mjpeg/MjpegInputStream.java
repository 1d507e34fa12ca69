/*
 * Splits a multipart MJPEG byte stream into single JPEG frames. readMjpegFrame marks the buffered
 * stream, scans to the JPEG start marker to measure the part header, rereads that header to find
 * Content-Length, then reads that many bytes beginning at the marker; without a usable
 * Content-Length it scans for the end marker instead. Every scan stays within FRAME_MAX_LENGTH
 * bytes so reset can return to the mark.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream {
    private static final int HEADER_MAX_LENGTH = 1 * 1024;
    /**
     * 2 MiB plus 1 KiB, 2,098,176 bytes; used as buffer size, mark limit and scan limit, so a
     * header and frame must fit within it.
     */
    private static final int FRAME_MAX_LENGTH = 2 * 1024 * 1024 + HEADER_MAX_LENGTH;
    private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
    private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };
    private final String CONTENT_LENGTH = "Content-Length";
    private int mContentLength = -1;

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
    }

    /**
     * Returns how many bytes were read up to and including the last byte of sequence, or -1 after
     * FRAME_MAX_LENGTH bytes without a match: 60 header bytes followed by FF D8 give 62.
     */
    private int getEndOfSequence(DataInputStream in, byte[] sequence) throws IOException {
        int seqIndex = 0;
        byte c;
        for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
            c = (byte) in.read();
            if (c == sequence[seqIndex]) {
                seqIndex++;
                if (seqIndex == sequence.length)
                    return i + 1;
            } else
                seqIndex = 0;
        }
        return -1;
    }

    private int getStartOfSequence(DataInputStream in, byte[] sequence)
            throws IOException {
        int end = getEndOfSequence(in, sequence);
        // Subtracting the marker length gives the bytes before it: 62 - 2 = 60.
        return (end < 0) ? (-1) : (end - sequence.length);
    }

    private int parseContentLength(byte[] headerBytes)
            throws IOException, NumberFormatException {
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        // Properties treats a colon as a key-value separator, so the line Content-Length: 1234
        // yields key Content-Length and value 1234; the key match ignores case.
        props.load(headerIn);
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (((String) entry.getKey()).equalsIgnoreCase(CONTENT_LENGTH)) {
                return Integer.parseInt((String) entry.getValue());
            }
        }
        throw new NumberFormatException("no content-length field");
    }

    public byte[] readMjpegFrame() throws IOException {
        // Marks the frame start so both scans can be undone.
        mark(FRAME_MAX_LENGTH);
        int headerLen = getStartOfSequence(this, SOI_MARKER);
        // Back to the mark, then only the header is read, leaving the stream at the start marker.
        reset();
        byte[] header = new byte[headerLen];
        readFully(header);

        try {
            mContentLength = parseContentLength(header);
        } catch (NumberFormatException nfe) {
            // Fallback scan from the start marker to the end marker; the count includes both end
            // marker bytes and becomes the frame length.
            mContentLength = getEndOfSequence(this, EOF_MARKER);
        }

        // Resetting to the mark and skipping the header makes the frame read begin at the start
        // marker whichever way the length was found.
        reset();
        byte[] frameData = new byte[mContentLength];
        skipBytes(headerLen);
        // Bytes after the frame, such as the boundary line, stay in the stream and become part of
        // the next call's header.
        readFully(frameData);
        return frameData;
    }
}
