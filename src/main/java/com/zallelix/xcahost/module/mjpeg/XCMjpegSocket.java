/*
 * Pulls frames from an HTTP MJPEG stream and saves the latest one to a file on request. Two tasks
 * run on the handler's thread pool: MjpegRunnable holds the connection open and keeps replacing
 * the last frame, while GetFileRunnable stamps the request time, waits on a latch for the next
 * frame, then writes it out and reports through the handler. The tasks share the running flag, the
 * socket error, the request timestamp and the pending fetch, and getJpegFile rejects a fetch while
 * another is pending. The loop ends on error, on close, or after 60 seconds without a fetch, and
 * then unregisters its client ID.
 */
package com.zallelix.xcahost.module.mjpeg;

import android.util.Log;

import com.zallelix.xcahost.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class XCMjpegSocket {
    private String url;
    private String username;
    private String password;

    /**
     * Weak, so a socket alone does not keep the handler alive.
     */
    private WeakReference<XCMjpegHandler> callback;
    private MjpegRunnable runnable = null;
    /**
     * Non-null while a fetch is pending; getJpegFile refuses another fetch until callbackFile or
     * callbackError clears it.
     */
    private GetFileRunnable getFileRunnable = null;

    /**
     * True from run() until the stream loop ends or stop() clears it; also decides whether a loop
     * error is recorded.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Written by the stream loop and read by the fetch; reset to null each time a new loop starts.
     */
    private Exception socketErr = null;
    /**
     * Zero until the first fetch, which keeps the idle timeout from firing on a socket that has
     * never been asked for a frame.
     */
    private long getFileReqTimestamp;

    private String clientID;

    public XCMjpegSocket(String url, String username, String password, XCMjpegHandler callback)
    {
        if(url == null || url.length() == 0){
            throw new IllegalArgumentException("url is null or empty");
        }
        this.url = url;
        this.username = username;
        this.password = password;
        if (callback != null) {
            this.callback = new WeakReference<XCMjpegHandler>(callback);
        }
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    /**
     * The loop is started first; if it is already running, run() returns at once, so repeated
     * calls share one connection.
     */
    public void getJpegFile(File destFile, int callbackIndex, boolean isNewClient) throws Exception {
        run(); //start mjpeg runnable
        XCMjpegHandler handler = callback.get();
        if (getFileRunnable != null) { // if getfile is currently being executed
            if (handler != null) {
                handler.onGetFileError(new Exception("get file is running"), callbackIndex);
            }
            return;
        }
        getFileRunnable = new GetFileRunnable(destFile, callbackIndex, isNewClient);
        if(handler != null) {
            handler.executeRunnable(getFileRunnable);
        }
    }

    private void run()
    {
        // running is set here, before the worker starts, so a second call cannot launch a second
        // loop; a new loop starts without the last loop's error.
        if(running.getAndSet(true))
        {
            return;
        }
        socketErr = null;
        runnable = new MjpegRunnable();

        XCMjpegHandler handler = callback.get();
        if(handler != null) {
            handler.executeRunnable(runnable);
        }
    }

    public void close() throws IOException{
        if(running.get())
        {
            // Does nothing when no loop is running; otherwise stop() clears running and closes the
            // stream so a blocked read fails.
            if(runnable != null) {
                runnable.stop();
            }
        }
    }

    /**
     * One HTTP GET per loop; each pass reads one frame into image and wakes any fetch waiting on
     * the latch.
     */
    private class MjpegRunnable implements Runnable {

        private CountDownLatch countDown;
        private byte[] image;
        private MjpegStream mjpegStream;

        private MjpegRunnable(){
        }

        @Override
        public void run() {
            InputStream is = null;
            try{
                URL targetUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) targetUrl.openConnection();
                connection.setUseCaches(false);
                // Connecting gives up after 10 s, and a read that stalls for 30 s throws and ends
                // the loop.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("GET");
                // Basic auth is sent only when both user and password are set, with the
                // credentials encoded as UTF-8.
                if(username != null && password != null){
                    String auth = username + ":" + password;
                    connection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), false));
                }
                int res = connection.getResponseCode();
                if(res == HttpURLConnection.HTTP_OK)
                {
                    is = connection.getInputStream();
                    mjpegStream = new MjpegStream(is);
                    while(running.get())
                    {
                        // Example: a fetch at time T keeps the loop alive until T+60000 ms; the
                        // first pass after that clears running and the loop exits.
                        if(isGetFileReqTimeout())
                        {
                            running.set(false);
                            continue;
                        }

                        image = mjpegStream.readMjpegFrameByte();
                        // Counted down after every frame, so a waiting fetch wakes as soon as one
                        // new frame has arrived.
                        notifyPendingCountDown();
                    }
                }else{
                    Log.w("XCAHost", "mjpeg socket get request failure:" + res);
                    // Errors are kept only while running is still true, so a failure caused by
                    // stop() closing the stream is not reported as a socket error.
                    if (running.get()) {
                        socketErr = new Exception("http response status:" + res);
                    }
                }
            }catch (Exception e){
                Log.e("XCAHost", "mjpeg get request error", e);
                if (running.get()) {
                    socketErr = e;
                }
            } finally {
                // Clearing running lets a later getJpegFile start a new loop; the steps below
                // release any waiting fetch and drop this client ID from the handler map.
                running.set(false);

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }

                notifyPendingCountDown();
                XCMjpegHandler handler = callback.get();
                if(handler != null){
                    handler.mjpegSocketStopped(clientID);
                }
            }
        }

        private class MjpegStream extends DataInputStream{
            /**
             * Also the buffer size, so mark/reset can rewind across up to 40100 bytes of header
             * and frame.
             */
            private static final int FRAME_MAX_LENGTH = 40000 + 100;

            private static final int HEADER_MAX_LENGTH = 100;

            private final byte[] SOI_MARKER = {(byte)0xFF, (byte)0xD8};
            private final byte[] EOF_MARKER = {(byte)0xFF, (byte)0xD9};
            private final String CONTENT_LENGTH = "Content-Length";
            private int mContentLength = -1;

            public MjpegStream(InputStream is) {
                super(new BufferedInputStream(is, FRAME_MAX_LENGTH));
            }

            /**
             * get the end of marker
             *
             * @param in mjpeg input stream
             * @param sequence end of marker
             * @return end of sequence byte position
             * @throws IOException
             */
            private int getEndOfSequence(DataInputStream in, byte[] sequence) throws IOException {
                // Returns the count of bytes consumed through the end of the match. Example with
                // FF D9: FF at i=10 and D9 at i=11 return 12; no match within 40100 bytes returns
                // -1.
                int seqIndex = 0;
                byte c;
                for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
                    c = (byte) in.readUnsignedByte();
                    if (c == sequence[seqIndex]) {
                        seqIndex++;
                        if (seqIndex == sequence.length) return i + 1;
                    } else {
                        seqIndex = 0;
                    }
                }
                return -1;
            }

            /**
             * get the start of marker
             *
             * @param in mjpeg input stream
             * @param sequence start of marker
             * @return start of sequence byte position
             * @throws IOException
             */
            private int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException {
                int end = getEndOfSequence(in, sequence);
                // Example: an end of 12 minus marker length 2 gives 10, the number of bytes before
                // the marker.
                return (end < 0) ? (-1) : (end - sequence.length);
            }

            /**
             * parse Content-Length property
             *
             * @param headerBytes byte array which contain headers
             * @return Content-Length
             * @throws IOException
             * @throws NumberFormatException
             */
            private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException {
                ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
                Properties props = new Properties();
                // Properties accepts ':' as a key separator, so the line "Content-Length: 5120"
                // yields 5120; a missing header gives null, and parseInt(null) throws
                // NumberFormatException.
                props.load(headerIn);
                return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
            }
            public byte[] readMjpegFrameByte() throws IOException {
                // Everything before the SOI marker, such as the boundary line and part headers,
                // counts as the header.
                mark(FRAME_MAX_LENGTH);
                int header_len = getStartOfSequence(this, SOI_MARKER);
                // Rewinds to the mark so the header can be read as bytes after the scan has
                // consumed it.
                reset();
                if (header_len < 0) {
                    throw new IOException("mjpeg frame start marker not found");
                }
                byte[] headerBytes = new byte[header_len];
                readFully(headerBytes);
                try{
                    mContentLength = parseContentLength(headerBytes);
                }catch(NumberFormatException e) {
                    // Without a usable Content-Length, the frame length becomes the byte count
                    // from the SOI marker through the end of the EOI marker.
                    mContentLength = getEndOfSequence(this, EOF_MARKER);
                }
                // Back to the mark again; the header is then skipped so the frame read starts at
                // the SOI marker.
                reset();
                if (mContentLength < 0) {
                    throw new IOException("invalid mjpeg frame length:" + mContentLength);
                }
                skipBytes(header_len);
                return readFrameBytes(mContentLength);
            }

            private byte[] readFrameBytes(int length) throws IOException {
                // Initial capacity is capped at 40100 so a large declared length is not allocated
                // up front. The loop repeats because read may return fewer bytes than asked, and a
                // stream that ends before length bytes throws EOFException.
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, FRAME_MAX_LENGTH));
                byte[] buffer = new byte[4096];
                int remaining = length;
                while (remaining > 0) {
                    int n = read(buffer, 0, Math.min(buffer.length, remaining));
                    if (n < 0) {
                        throw new EOFException();
                    }
                    out.write(buffer, 0, n);
                    remaining -= n;
                }
                return out.toByteArray();
            }
        }

        /**
         * Synchronized with notifyPendingCountDown because the fetch thread sets the latch while
         * the loop thread counts it down.
         */
        private synchronized void setCountDown(CountDownLatch countDown) {
            this.countDown = countDown;
        }

        private synchronized void notifyPendingCountDown() {
            if(countDown != null) {
                countDown.countDown();
            }
        }

        private boolean isGetFileReqTimeout() {
            long nowTs = new Date().getTime();
            // Uses wall-clock time; the 60000 ms limit runs from the latest fetch request.
            return getFileReqTimestamp > 0 && (nowTs - getFileReqTimestamp) > 60 * 1000;
        }

        public byte[] getImageBytes() {
            return image;
        }

        /**
         * Clears running before closing, so the loop's catch block sees false and records no
         * error.
         */
        public void stop(){
            running.set(false);
            if(mjpegStream != null) {
                try {
                    mjpegStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * A single-use fetch of one frame into a file; it keeps the callback index and whether to
     * report the client ID.
     */
    private class GetFileRunnable implements Runnable {

        private File file;
        private int callbackID;
        private boolean isNewClient;

        private GetFileRunnable(File f, int callbackID, boolean isNewClient) {
            this.file = f;
            this.callbackID = callbackID;
            this.isNewClient = isNewClient;
        }

        @Override
        public void run() {
            FileOutputStream fos = null;
            try {
                Log.d("XCDEBUG", "get file runnable");
                // Refreshes the idle timer that the stream loop checks.
                getFileReqTimestamp = new Date().getTime();
                CountDownLatch countDown = new CountDownLatch(1);
                runnable.setCountDown(countDown);
                // Waits for the next frame or the end of the loop, at most 30 s; after that it
                // continues anyway and uses whatever frame is held.
                countDown.await(30, TimeUnit.SECONDS);
                Log.d("XCDEBUG", "get file count down");
                // A socket error recorded by the current stream loop takes priority over a frame
                // held in memory.
                if (socketErr != null) { // if socket is disconnected
                    callbackError(socketErr);
                    return;
                }
                Log.d("XCDEBUG", "try to read image");
                byte[] image = runnable.getImageBytes();
                // Null when the loop ended before reading any frame.
                if(image == null){
                    Log.d("XCDEBUG", "mjpeg image is null");
                    callbackError(new Exception("image is null"));
                    return;
                }

                Log.d("XCDEBUG", "write mjpeg image to file");
                fos = new FileOutputStream(file);
                fos.write(image);

                callbackFile();
            } catch (Exception err) {
                callbackError(err);
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }

        private void callbackError(Exception err) {
            // Clearing the pending fetch on failure too allows the next getJpegFile call on this
            // socket to proceed.
            getFileRunnable = null;
            XCMjpegHandler handler = callback.get();
            if (handler != null) {
                handler.onGetFileError(err, callbackID);
            }
        }

        private void callbackFile() {
            // Clears the pending fetch before reporting, so the bridge can request another frame
            // right away.
            synchronized (getFileRunnable) {
                getFileRunnable = null;
            }
            XCMjpegHandler handler = callback.get();
            if (handler != null) {
                handler.onGetFileReady(
                        file.getAbsolutePath(),
                        isNewClient ? getClientID() : null,
                        callbackID
                );
            }
        }
    }
}
