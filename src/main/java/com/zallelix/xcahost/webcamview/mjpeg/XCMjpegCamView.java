/*
 * Shows an MJPEG camera stream in a SurfaceView. start launches an MjpegThread that fetches frames
 * and a RenderThread that draws them, and stop finishes both. Surface creation and destruction
 * drive start and stop, pause and resume simply call them, and the state counter keeps either from
 * acting twice in a row. Frames arrive through onReceiveImage and go to the render thread, which
 * uses calcMatrix for scaling. Hide, show and removal from the parent are posted as messages and
 * run on the handler's thread rather than the caller's.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class XCMjpegCamView extends SurfaceView implements SurfaceHolder.Callback, XCWebCamView, MjpegThreadCallback
{
    protected String username;
    protected String password;
    protected String url;
    protected SurfaceHolder holder;
    protected int viewId;
    protected boolean keepRatio = false;
    protected MjpegThread th;
    protected RenderThread rth;
    /**
     * 0 means stopped and 1 started; start acts only from 0 and stop only from 1.
     */
    protected AtomicInteger state = new AtomicInteger(0);
    protected final Paint paint = new Paint();
    protected AtomicBoolean painting = new AtomicBoolean(false);
    /**
     * Created with the view, so its messages run on the looper of the thread that constructed the
     * view.
     */
    protected CustomHanlder handler = new CustomHanlder(this);
    private static final int HIDE = 1;
    private static final int SHOW = 2;
    private static final int REMOVE = 3;
    /**
     * Holds the view weakly so queued messages don't keep it alive; messages handled after it is
     * collected are ignored.
     */
    private static class CustomHanlder extends Handler {
        private WeakReference<XCMjpegCamView> view;
        public CustomHanlder(XCMjpegCamView view) {
            this.view = new WeakReference<>(view);
        }
        @Override
        public void handleMessage(Message msg) {
            if(view.get() == null) {
                return;
            }
            switch (msg.what) {
                case HIDE:
                    view.get().setVisibility(View.GONE);
                    break;
                case SHOW:
                    view.get().setVisibility(View.VISIBLE);
                    break;
                case REMOVE:
                    ViewParent parentView = view.get().getParent();

                    // Removal happens only when the parent is a ViewGroup; otherwise the message
                    // does nothing.
                    if(parentView != null && parentView instanceof ViewGroup) {
                        ((ViewGroup) parentView).removeView(view.get());
                    }
                    break;
            }
        }
    }

    public XCMjpegCamView(Context context)
    {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    @Override
    public int getViewId()  {
        return this.viewId;
    }

    @Override
    public void setKeepRatio(boolean keepRatio) {
        this.keepRatio = keepRatio;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.stop();
    }

    @Override
    public void setViewId(int viewId)
    {
        this.viewId = viewId;
    }

    @Override
    public void setUrl(String url, String username, String password)
    {
        this.url = url;
        this.username = username;
        this.password = password;
    }
    @Override
    public void removeFromParent() {
        Message m = this.handler.obtainMessage(REMOVE);
        // The obtained message is not queued yet, so it survives this removal of any pending
        // REMOVE, leaving at most one queued. hide and show follow the same pattern.
        this.handler.removeMessages(REMOVE);
        this.handler.sendMessage(m);
    }
    @Override
    public void start() {
        if(this.state.get() == 0) {
            this.state.set(1);
            // A MalformedURLException from the MjpegThread constructor is swallowed before either
            // thread exists, leaving state at 1. stop still resets it because it null-checks both
            // threads.
            try {
                // Threads are built only when absent. stop nulls them, so each start after a stop
                // creates new Thread objects, since a finished Thread cannot be started again.
                if (this.th == null) {
                    this.th = new MjpegThread(this.url, this.username, this.password, this);
                    this.th.start();
                }
                if (this.rth == null) {
                    this.rth = new RenderThread(this, this.holder);
                    this.rth.start();
                }
            } catch (MalformedURLException e) {
            }
        }
    }

    @Override
    public void stop()  {
        if(this.state.get() == 1) {
            this.state.set(0);
            if (this.th != null) {
                this.th.finish();
                this.th = null;
            }
            if (this.rth != null) {
                this.rth.finish();
                // Dropping the references lets the next start create fresh threads.
                this.rth = null;
            }
        }
    }

    @Override
    public void pause() {
        this.stop();
    }

    @Override
    public void resume()  {
        this.start();
    }

    @Override
    public void hide()  {
        Message m = this.handler.obtainMessage(HIDE);
        this.handler.removeMessages(HIDE);
        this.handler.sendMessage(m);
    }

    @Override
    public void show()  {
        Message m = this.handler.obtainMessage(SHOW);
        this.handler.removeMessages(SHOW);
        this.handler.sendMessage(m);
    }

    @Override
    public void onReceiveImage(byte[] bs) {
        Log.d("XCMjpegCamView", "receive image ");
        if(bs == null) {
            return;
        }
        // rth is null while stopped, so frames that arrive after stop are discarded.
        if(this.rth != null) {
            this.rth.onReceiveImage(bs);
        }
    }
    @Override
    public void onReceiveError(Exception e) {
        Log.e("XCMjpegCamView", "receive image error", e);
    }

    /**
     * Maps a bitmap onto a width by height area. Example: a 640x480 frame in a 1280x720 view gives
     * scaleX 2 and scaleY 1.5. Without keepRatio it is stretched with no offset. With keepRatio
     * both scales become 1.5, tx = (1280 - 960) / 2 = 160 and ty = 0, so the frame is centred with
     * side bars.
     */
    public Matrix calcMatrix(Bitmap bmp, int width, int height)
    {
        float scaleX = (float)width/(float)bmp.getWidth();
        float scaleY = (float)height/(float)bmp.getHeight();
        float tx = 0, ty = 0;
        if(this.keepRatio) {
            scaleY = Math.min(scaleX, scaleY);
            scaleX = scaleY;
            tx = (width - bmp.getWidth()*scaleX)/2;
            // Both offsets use scaleX, which equals scaleY at this point.
            ty = (height - bmp.getHeight()*scaleX)/2;
        }
        Matrix matrix = new Matrix();
        matrix.postTranslate(tx, ty);
        // postTranslate followed by preScale applies the scale first and the shift second, so tx
        // and ty are in view pixels.
        matrix.preScale(scaleX, scaleY);
        return matrix;
    }
}
