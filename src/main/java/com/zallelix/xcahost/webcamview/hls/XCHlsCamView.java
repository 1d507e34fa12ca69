/*
 * A camera tile that plays a video URL in a VideoView filling a RelativeLayout, with the
 * CustomMediaController play button and a hidden login button layered on top. Callers set the URL,
 * optionally with credentials that become a Basic Authorization header. The view then either
 * starts loading the video or, for the value scop_error, shows the login button instead.
 * Visibility, removal and the login switch are posted to a handler and run on its looper, with
 * removeMessages collapsing duplicate requests of the same kind; playback controls call the
 * VideoView directly.
 */
package com.zallelix.xcahost.webcamview.hls;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Base64;
import com.zallelix.xcahost.webcamview.XCWebCamView;
import com.zallelix.xcahost.webcamview.XCWebCamViewHandler;
import com.zallelix.xcahost.webview.WebAppInterface;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class XCHlsCamView extends RelativeLayout implements XCWebCamView, View.OnClickListener {

    private static final int HIDE = 1;

    private static final int SHOW = 2;

    private static final int REMOVE = 3;

    private static final int SHOW_LOGIN = 4;

    private static final int HIDE_LOGIN = 5;

    private CustomMediaController mc;
    
    private boolean keepRatio = false;

    private int viewId;

    protected String url;

    protected Map<String, String> headers;

    /**
     * Created with the view, so its messages run on the looper of the thread that constructs the
     * view; it holds the view weakly so queued messages do not keep it alive.
     */
    protected CustomHanlder handler = new CustomHanlder(this);

    /**
     * Field initializers run after the RelativeLayout constructor, so getContext() is already set
     * here.
     */
    private VideoView videoView = new VideoView(getContext());
    private Button loginBtn;

    public XCHlsCamView(Context context) {
        super(context);

        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        param.addRule(ALIGN_PARENT_TOP);
        param.addRule(ALIGN_PARENT_BOTTOM);
        param.addRule(ALIGN_PARENT_LEFT);
        param.addRule(ALIGN_PARENT_RIGHT);
        
        addView(videoView, param);

        // Passing this layout as parent places the play button inside it, above the video, which
        // was added earlier.
        mc = new CustomMediaController(getContext(), this);
        videoView.setMediaController(mc);
        mc.setAnchorView(videoView);
        
        loginBtn = new Button(context);
        loginBtn.setText("login");
        // Stays hidden until setUrl receives scop_error.
        loginBtn.setVisibility(INVISIBLE);
        LayoutParams loginParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        loginParam.addRule(CENTER_HORIZONTAL);
        loginParam.addRule(CENTER_VERTICAL);
        loginBtn.setOnClickListener(this);
        addView(loginBtn, loginParam);
    }

    public void addVideoView() {

    }

    @Override
    public int getViewId() {
        return viewId;
    }

    @Override
    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    @Override
    public void setKeepRatio(boolean keep) {
        keepRatio = keep;
    }

    public String getUrl() {
        return url;
    }
    
    public Button getLoginBtn() {
        return loginBtn;
    }
    
    public CustomMediaController getMediaController() {
        return mc;
    }

    public void setUrl(String url) {
        this.url = url;
        // A null URL is stored but posts nothing, so the current video and login state stay as
        // they are.
        if(this.url != null) {
            // Any other value makes the handler load it with setVideoPath, hide the login button
            // and show the play button without a hide timer; scop_error in any letter case shows
            // the login button and hides the play button instead.
            if (!this.url.equalsIgnoreCase("scop_error")) {
                Message msg = handler.obtainMessage(HIDE_LOGIN);
                handler.removeMessages(HIDE_LOGIN);
                handler.sendMessage(msg);
            } else {
                Message msg = handler.obtainMessage(SHOW_LOGIN);
                handler.removeMessages(SHOW_LOGIN);
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void setUrl(String url, String userName, String password) throws Exception {
        // A null password is sent as empty, e.g. user cam with no password encodes cam:.
        String auth = userName + ":" + (password != null ? password : "");
        // The new map replaces any earlier one and stays in use for later setUrl(String) calls,
        // since setVideoPath reads it each time.
        headers = new HashMap<String, String>();
        headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), false));
        setUrl(url);
    }
    
    public void setVideoPath(String url) {
        if(videoView != null) {
            // With headers the URL goes through setVideoURI so the Authorization header is sent;
            // without headers the plain path call is used.
            if (headers != null) {
                videoView.setVideoURI(Uri.parse(url), headers);
            } else {
                videoView.setVideoPath(url);
            }
        }
    }

    @Override
    public void removeFromParent() {
        // Posting instead of removing directly lets callers on other threads request removal; the
        // handler looks up the parent when the message runs.
        Message msg = handler.obtainMessage(REMOVE);
        handler.removeMessages(REMOVE);
        handler.sendMessage(msg);
    }

    @Override
    public void stop() {
        videoView.stopPlayback();
    }

    @Override
    public void start() {
        videoView.start();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public void resume() {
        videoView.resume();
    }

    @Override
    public void hide() {
        Message msg = handler.obtainMessage(HIDE);
        handler.removeMessages(HIDE);
        handler.sendMessage(msg);
    }

    @Override
    public void show() {
        Message msg = handler.obtainMessage(SHOW);
        handler.removeMessages(SHOW);
        handler.sendMessage(msg);
    }
    
    private static class CustomHanlder extends Handler {

        private WeakReference<XCHlsCamView> view;

        public CustomHanlder(XCHlsCamView view) {
            this.view = new WeakReference<XCHlsCamView>(view);
        }

        @Override
        public void handleMessage(Message msg) {

            if (view.get() == null) {
                return;
            }

            switch (msg.what) {
                case HIDE:
                    view.get().setVisibility(View.GONE);
                    break;
                case SHOW:
                    view.get().setVisibility(View.VISIBLE);
                    break;
                case REMOVE: {
                    // Only a ViewGroup parent can remove the view; a detached view is left as it
                    // is.
                    ViewParent parent = view.get().getParent();
                    if (null != parent && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view.get());
                    }
                    break;
                }
                case HIDE_LOGIN:
                {
                    view.get().setVideoPath(view.get().getUrl());
                    view.get().getLoginBtn().setVisibility(View.INVISIBLE);
                    // A timeout of 0 schedules no hide here; the button only auto-hides after
                    // playback is started from a tap.
                    view.get().getMediaController().show(0);
                    break;
                }
                case SHOW_LOGIN:
                {
                    view.get().getLoginBtn().setVisibility(View.VISIBLE);
                    view.get().getMediaController().hide();
                    break;
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        try {
            // This local mc is the module callback from the shared handler singleton, not the
            // media-controller field.
            ModuleCallback mc = XCWebCamViewHandler.getInstance().getCallback();
            if(mc != null) {
                // Only a WebAppInterface callback can run script, and the script calls
                // loginWelcomeCam only if the page defines it; any other callback type makes the
                // tap do nothing.
                if(mc instanceof WebAppInterface) {
                    ((WebAppInterface) mc).callJs("if(window && window.RemoteController && window.RemoteController.loginWelcomeCam){window.RemoteController.loginWelcomeCam();}");
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
