/*
 * Decodes JPEG frames that onReceiveImage hands over from another thread and draws them onto the
 * SurfaceHolder's canvas from this thread. The producer stores the bytes and counts down the
 * latch. run waits on the latch, replaces it, decodes the frame and posts the canvas. When the
 * view size differs from the bitmap, it scales through XCMjpegCamView.calcMatrix. The painting
 * flag lets the producer drop frames that arrive mid-draw, and finish ends the loop by clearing
 * run and releasing the latch.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class RenderThread extends Thread {


    protected XCMjpegCamView camView;
    protected SurfaceHolder holder;
    protected final Paint paint = new Paint();
    /**
     * Cleared only by finish; the loop re-checks it after each wake-up.
     */
    protected AtomicBoolean run = new AtomicBoolean(true);
    /**
     * One-shot signal counted down by a new frame or by finish. It is swapped for a fresh latch
     * before each draw so the next await blocks again.
     */
    protected CountDownLatch latch = new CountDownLatch(1);
    protected AtomicBoolean painting = new AtomicBoolean(false);

    public RenderThread(XCMjpegCamView camView, SurfaceHolder holder) {
        this.camView = camView;
        this.holder = holder;
    }
    public void finish() {
        this.run.set(false);
        this.latch.countDown();
    }

    private byte[] imageBytes = null;
    public void onReceiveImage(byte[] imageBytes) {
        // While a frame is being drawn the incoming bytes are dropped, so the buffer the decoder
        // is reading is not replaced.
        if(this.painting.get()) {
            //skip one frame
        } else {
            this.imageBytes = imageBytes;
            this.latch.countDown();
        }
    }
    @Override
    public void run() {
        while(run.get()) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Log.e(this.getClass().getSimpleName(), "Error while drawing canvas", e);
                painting.set(false);
                imageBytes = null;
                continue;
            }
            // Reached when finish wakes the thread with no frame pending; looping back lets the
            // run check end the thread.
            if(imageBytes == null) {
                painting.set(false);
                continue;
            }
            // Re-armed here, before drawing, so a frame stored during or after this draw counts
            // down the new latch and wakes the next iteration.
            latch = new CountDownLatch(1);
            Canvas canvas = null;
            Rect rect = new Rect(0, 0, camView.getWidth(), camView.getHeight());
            try {
                canvas = holder.lockCanvas();
                synchronized (holder) {
                    painting.set(true);
                    Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    if(bmp == null) {
                        Log.i("XCMjpegCamView", "decode cam image error");
                        // The continue still runs the finally block, so the locked canvas is
                        // posted and the buffer cleared.
                        continue;
                    }
                    if (rect.width() != bmp.getWidth() || rect.height() != bmp.getHeight()) {
                        Matrix matrix = camView.calcMatrix(bmp, rect.width(), rect.height());
                        canvas.drawBitmap(bmp, matrix, paint);
                    } else {
                        canvas.drawBitmap(bmp, null, rect, paint);
                    }
                    // Frees the pixel memory at once, since a new bitmap is decoded for every
                    // frame.
                    bmp.recycle();
                }
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Error while drawing canvas",e);
            } catch (OutOfMemoryError e) {
                Log.e(this.getClass().getSimpleName(), "OutOfMemoryError while drawing canvas");
            }
            finally {
                painting.set(false);
                // Clearing the buffer sends a later wake-up that carries no new frame into the
                // null check above.
                imageBytes = null;
                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception ex) {
                        Log.e(this.getClass().getSimpleName(), "Error while unlock canvas", ex);
                    }
                }
            }
        }
    }
}
