/*
 * Runs a fetch loop on its own thread: each pass calls getNextImage, which subclasses override,
 * and hands the bytes or the exception to the callback. finish stops the loop. Both finish and
 * every callback call lock on run, so no callback runs after finish returns.
 */
package com.zallelix.xcahost.webcamview.jpeg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicBoolean;

public class JpegThread extends Thread {

    protected AtomicBoolean run = new AtomicBoolean(true);

    protected HttpClient httpClient;

    protected JpegThreadCallback callback;

    public JpegThread(final String url, final String username, final String password,
            final JpegThreadCallback callback) throws MalformedURLException {
        httpClient = new HttpClient(url);
        httpClient.setUsername(username);
        httpClient.setPassword(password);
        this.callback = callback;

        setName(url);
    }

    public void finish() {
        synchronized (run) {
            this.callback = null;
        }
        run.set(false);
    }

    @Override
    public void run() {
        // Successful fetches follow each other with no pause; a failure is reported and followed
        // by a one-second wait.
        while (run.get()) {
            try {
                final byte[] data = getNextImage();
                synchronized (run) {
                    if (callback != null) {
                        callback.onReceiveImage(data);
                    }
                }
            } catch (Exception e) {
                // Errors that arrive after finish end the thread without being reported.
                if (!run.get()) {
                    return;
                }

                synchronized (run) {
                    if (callback != null) {
                        callback.onReceiveError(e);
                    }
                }

                try {
                    // An interrupt only cuts the wait short; the loop continues while run is true.
                    sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    protected byte[] getNextImage() throws IOException {
        return httpClient.get(null);
    }
}
