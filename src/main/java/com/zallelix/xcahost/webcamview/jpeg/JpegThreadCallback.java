/*
 * Receives each fetched frame's bytes, or the exception from a failed fetch.
 */
package com.zallelix.xcahost.webcamview.jpeg;

public interface JpegThreadCallback {
    void onReceiveImage(byte[] data);
    void onReceiveError(Exception e);
}
