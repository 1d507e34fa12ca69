/*
 * Receives each frame byte array and each error that MjpegThread reports.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

public interface MjpegThreadCallback {
    public void onReceiveImage(byte[] image);

    public void onReceiveError(Exception ex);
}
