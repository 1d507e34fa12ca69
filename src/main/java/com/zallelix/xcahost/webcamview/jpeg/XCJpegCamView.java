/*
 * Shows a camera feed on a SurfaceView by starting a JpegThread with the stored URL and
 * credentials and drawing each JPEG buffer handed back to onReceiveImage. Surface creation starts
 * the thread and surface destruction stops it, with state guarding against a double start or stop.
 * url, username and password are read once when the thread is built, so later setUrl calls apply
 * only on the next start. Frames are decoded and drawn straight onto the locked surface canvas,
 * stretched to fill the view or letterboxed through calcMatrix when keepRatio is set. Hide, show
 * and remove requests are posted to a Handler, so they run on the thread that created the view.
 */
package com.zallelix.xcahost.webcamview.jpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zallelix.xcahost.webcamview.XCWebCamView;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;

/** Jpeg Stream WebCam View */
@SuppressWarnings("deprecation")
public class XCJpegCamView extends SurfaceView implements
        SurfaceHolder.Callback, XCWebCamView, JpegThreadCallback {
    protected String url;
    protected String username;
    protected String password;
    protected SurfaceHolder holder;
    protected JpegThread th;

    protected int viewId;
    /**
     * 0 means no thread is running and 1 means start has run; start and stop both check it, so
     * repeated surface callbacks or pause/resume pairs do not create or finish threads twice.
     */
    protected int state = 0; // 0: stop, 1: started
    protected boolean keepRatio = false;

    /**
     * Shared by every draw; filtering smooths frames that are scaled to the view size.
     */
    protected final Paint paint = new Paint();

    public XCJpegCamView(Context context) {
        super(context);

        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);

        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public void setKeepRatio(boolean keepRatio) {
        this.keepRatio = keepRatio;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // Streaming follows the surface lifetime because onReceiveImage needs a canvas from the
        // holder.
        start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        stop();
    }

    @Override
    public void setUrl(String url, String username, String password) {
        // Only stores the values; a thread that is already running keeps the ones it was built
        // with until stop and start.
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public void removeFromParent() {
        // The message is obtained before queued REMOVE messages are dropped, so at most one stays
        // pending and repeated calls collapse into one removal.
        Message msg = handler.obtainMessage(REMOVE);
        handler.removeMessages(REMOVE);
        handler.sendMessage(msg);
    }

    public void start() {
        if (state==0) {
            state = 1;
            try {
                if (th == null) {
                    // The view passes itself as the callback, and a thread is built only when none
                    // exists.
                    th = new JpegThread(url, username, password,
                            XCJpegCamView.this);
                    th.start();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        if (state==1) {
            state = 0;
            if (th != null) {
                // finish is called before the reference is dropped so the old thread is told to
                // end; a later start builds a fresh one.
                th.finish();
                th = null;
            }
        }
    }

    public void pause() {
        // pause and resume are plain aliases for stop and start.
        stop();
    }

    public void resume() {
        start();
    }

    public void hide() {
        Message msg = handler.obtainMessage(HIDE);
        handler.removeMessages(HIDE);
        handler.sendMessage(msg);
    }

    public void show() {
        Message msg = handler.obtainMessage(SHOW);
        handler.removeMessages(SHOW);
        handler.sendMessage(msg);
    }

    public void onReceiveImage(byte[] buffer) {
        if (buffer==null) return;
        // The target covers the whole view at its current size, read on every frame, so layout
        // changes apply to the next image.
        Rect rect = new Rect(0, 0, getWidth(), getHeight());
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            // Decode and draw are serialised on the holder object, so concurrent calls on the same
            // view paint one frame at a time.
            synchronized (holder) {
                Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0,
                        buffer.length);
                if (bmp != null) {
                    // When sizes differ the frame is scaled through calcMatrix, which honours
                    // keepRatio; equal sizes draw one to one into rect.
                    if (rect.width() != bmp.getWidth()
                            || rect.height() != bmp.getHeight()) {
                        canvas.drawBitmap(bmp, calcMatrix(bmp, rect.width(),
                                rect.height()), paint);
                    } else {
                        canvas.drawBitmap(bmp, null, rect, paint);
                    }
                    // Each call decodes a new bitmap, so its pixels are released once drawn
                    // instead of waiting for collection.
                    bmp.recycle();
                } else {
                    Log.i("XCJpegCamView", "decode cam image error");
                    // Returning here still runs the finally block, so the locked canvas is posted
                    // unchanged.
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error while drawing canvas", e);
        } catch (OutOfMemoryError e) {
            // A large frame can exhaust the heap during decode; the error is logged and that frame
            // dropped instead of ending the caller.
            Log.e(getClass().getSimpleName(),
                    "OutOfMemoryError while drawing canvas");
        } finally {
            if (canvas != null) {
                try {
                    // Must run whenever lockCanvas returned a canvas, otherwise the surface stays
                    // locked and later frames cannot draw.
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error while unlock canvas", e);
                }
            }
        }
    }

    @Override
    public void onReceiveError(Exception ex) {
        Log.e("XCJpegCamView", "receive image error", ex);
    }

    // -- inner class

    private static final int HIDE = 1;
    /**
     * Message codes for the handler; UI changes are queued rather than done in place so callers on
     * other threads can request them.
     */
    private static final int SHOW = 2;
    private static final int REMOVE = 3;

    private static class CustomHanlder extends Handler {
        /**
         * The weak reference lets the view be collected while messages are still queued;
         * handleMessage then does nothing.
         */
        private WeakReference<XCJpegCamView> view;

        public CustomHanlder(XCJpegCamView view) {
            this.view = new WeakReference<XCJpegCamView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.view.get() != null) {
                switch (msg.what) {
                    case HIDE:
                        this.view.get().setVisibility(View.GONE);
                        break;
                    case SHOW:
                        this.view.get().setVisibility(View.VISIBLE);
                        break;
                    case REMOVE: {
                        // Only a ViewGroup parent can remove the view; any other parent, or none,
                        // leaves it attached.
                        ViewParent parent = this.view.get().getParent();
                        if (parent != null
                                && parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(this.view.get());
                        }
                        break;
                    }
                }
            }
        }
    }
    /**
     * Built during construction, so the no-argument Handler binds to that thread's Looper and
     * every message runs there.
     */
    protected CustomHanlder handler = new CustomHanlder(this);

    /**
     * Without keepRatio each axis scales on its own to fill width by height. With keepRatio the
     * smaller factor is used for both and the image is centred: a 640x480 frame in a 1280x720 view
     * gives factors 2 and 1.5, so 1.5 for both, a 960x720 image, offsetX (1280-960)/2 = 160 and
     * offsetY 0. postTranslate followed by preScale applies the scale first, so offsets are in
     * view pixels.
     */
    public Matrix calcMatrix(Bitmap bmp, int width, int height) {
        float scaleX = width / (float) bmp.getWidth();
        float scaleY = height / (float) bmp.getHeight();
        float offsetX = 0;
        float offsetY = 0;
        if (keepRatio) {
            scaleX = Math.min(scaleX, scaleY);
            scaleY = scaleX;
            offsetX = (width - bmp.getWidth()*scaleX)/2;
            offsetY = (height - bmp.getHeight()*scaleX)/2;
        }
        Matrix m = new Matrix();
        m.postTranslate(offsetX, offsetY);
        m.preScale(scaleX, scaleY);
        return m;
    }

    /**
     * Returns a filtered bitmap stretched to exactly width by height, ignoring keepRatio, unlike
     * calcMatrix.
     */
    public Bitmap resizeImage(Bitmap bmp, int width, int height) {
        float scaleX = width / (float) bmp.getWidth();
        float scaleY = height / (float) bmp.getHeight();
        Matrix m = new Matrix();
        m.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }
}
