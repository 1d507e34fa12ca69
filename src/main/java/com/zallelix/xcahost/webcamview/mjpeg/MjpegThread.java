/*
 * Runs the MJPEG download loop on its own thread: it connects lazily through MjpegClient, reads
 * frames with MjpegInputStream and hands each to the callback, reconnecting after a one-second
 * pause when a read fails. The run flag ends the loop, and the same object is the lock around
 * callback use, so finish can detach the callback without racing a delivery. finish also closes
 * the client and stream.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicBoolean;

public class MjpegThread extends Thread {
    protected MjpegClient mjpegClient;
    protected MjpegInputStream in;
    protected MjpegThreadCallback callback;
    /**
     * Cleared by finish; also the monitor guarding callback.
     */
    protected AtomicBoolean run = new AtomicBoolean(true);

    public MjpegThread(String url, String username, String password, MjpegThreadCallback callback) throws MalformedURLException {
        super();
        mjpegClient = new MjpegClient(url);
        mjpegClient.setUsername(username);
        mjpegClient.setPassword(password);
        this.callback = callback;
        setName(url);
        Log.e("XCMjpegCamView", "new thread");
    }

    public void finish() {
        // Waits for any delivery in progress under the same lock, so once this block ends the
        // callback is not called again.
        synchronized (run) {
            callback=null;
        }
        run.set(false);
        if (mjpegClient!=null) {
            try {
                // Failures this close causes in run are ignored there because run is already
                // false.
                mjpegClient.close();
            } catch (IOException e) {
            }
        }
        mjpegClient = null;

        if (in!=null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        in = null;
    }

    public void run() {
        while (run.get()) {
            byte[] buffer = null;
            try {
                buffer = getNextImage();
                synchronized (run) {
                    if (callback!=null) {
                        callback.onReceiveImage(buffer);
                    }
                }
            } catch (Exception e) {
                // Errors caused by finish closing the stream end the loop quietly instead of being
                // reported.
                if (!run.get()) break;
                synchronized (run) {
                    if (callback!=null) {
                        callback.onReceiveError(e);
                    }
                }
                // Dropping the stream makes the next getNextImage reconnect through
                // mjpegClient.get.
                if (in!=null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                in = null;
                try {
                    // A one-second pause between reconnects keeps a failing source from being
                    // polled in a tight loop.
                    sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    protected byte[] getNextImage() throws IOException {
        // Connects on first use and after each failure; get(null) lets MjpegClient build its own
        // header map.
        if (in==null) {
            Log.e("XCMjpegCamView", "new mjpeg inputstream");
            in = mjpegClient.get(null);
        }
        // Checked after connecting, so a finish during the connect stops here instead of reading a
        // frame.
        if (!run.get()) throw new IOException("stopped");
        Log.d("XCMjpegCamView", "load next image");
        try {
            return in.readMjpegFrame();
        } catch (IOException ex) {
            Log.e("XCMjpegCamView", "load next image error", ex);
            throw ex;
        }
    }
}
