/*
 * Receives named commands from a script bridge, parses their JSON arguments, and uses them to
 * create, show, hide, remove or retarget camera views laid over the activity's main layout.
 * callHostFunc finds a method of this class by name and calls it. add picks one source kind and
 * posts a runnable to the UI thread. That runnable builds the view, places it, numbers it, records
 * it in the shared static camViews list, and replies through the callback under the caller's
 * callback id. The other commands walk that list. init must run before getInstance, which the
 * runnables also call.
 */
package com.zallelix.xcahost.webcamview;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallelix.xcahost.R;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.webcamview.hls.XCHlsCamView;
import com.zallelix.xcahost.webcamview.jpeg.XCJpegCamView;
import com.zallelix.xcahost.webcamview.jpeg.XCJpegPageCamView;
import com.zallelix.xcahost.webcamview.jpeg.XCJpegPathCamView;
import com.zallelix.xcahost.webcamview.mjpeg.XCMjpegCamView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance serves every activity; init creates it and getInstance fetches it.
 */
public class XCWebCamViewHandler implements Module {
    /**
     * Set by the first init; getInstance throws IllegalAccessException while it is still null.
     */
    private static XCWebCamViewHandler instance = null;
    /**
     * Static so the nested static runnables can append to it. It is given a fresh list when the
     * instance is constructed and is emptied by removeAll.
     */
    private static List<XCWebCamView> camViews = null;
    /**
     * Multiplies sizes and margins computed in add, so a new value affects only views added after
     * setScale.
     */
    private float globalScale = 1.0f;

    /**
     * Held weakly so the handler does not keep the bridge reachable on its own; init replaces it
     * on every call.
     */
    private WeakReference<ModuleCallback> callback;

    /**
     * Count of views attached so far; each completed add run bumps it, and the new value becomes
     * that view's id. It is never reset, so ids stay distinct across removeAll, and the first id
     * is 1.
     */
    private int viewId;

    /**
     * Private so instances come only from init, which calls it once.
     */
    private XCWebCamViewHandler(ModuleCallback callback) {
        this.callback = new WeakReference<ModuleCallback>(callback);
        camViews = new ArrayList<XCWebCamView>(0);
    }

    /**
     * Throws instead of creating an instance because building one needs a callback.
     */
    public static XCWebCamViewHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCWebViewHandler did not initialized yet");
        }

        return instance;
    }

    /**
     * Only the first call creates the instance; a later call hands its callback to it, so a new
     * activity's bridge gets the replies.
     */
    public static XCWebCamViewHandler init(ModuleCallback callback) {
        if (instance == null) {
            instance = new XCWebCamViewHandler(callback);
        }
        instance.callback = new WeakReference<ModuleCallback>(callback);

        return instance;
    }

    /**
     * Returns null once the weakly held callback has been collected.
     */
    public ModuleCallback getCallback() {
        return callback.get();
    }

    public void setScale(float scale) {
        this.globalScale = scale;
    }

    @Override
    public void callHostFunc(Activity activity, String name, String json, int callbackId) throws Exception {
        // Any method declared here with parameters (Activity, String, int) can be reached by name,
        // for example "add" or "hideAll". An unknown name throws NoSuchMethodException, and an
        // exception thrown by the target arrives wrapped in InvocationTargetException.
        Method method = this.getClass().getDeclaredMethod(name, Activity.class, String.class, int.class);

        method.invoke(this, activity, json, callbackId);
    }

    public void add(Activity activity, String json, int callbackID) throws Exception {

        Log.d("XCWebCamViewHandler", "add cam view");

        JSONTokener tokener = new JSONTokener(json);
        JSONObject videoInfo = new JSONObject(tokener);

        // Every key is optional and falls back to the default shown; a key that is present with
        // the wrong type makes the JSON getter throw.
        boolean keepRatio = videoInfo.has("keepRatio") ? videoInfo.getBoolean("keepRatio") : false;
        double scale = videoInfo.has("scale") ? videoInfo.getDouble("scale") : 1.0;
        double left = videoInfo.has("left") ? videoInfo.getDouble("left") : 0;
        double top = videoInfo.has("top") ? videoInfo.getDouble("top") : 0;
        double width = videoInfo.has("width") ? videoInfo.getDouble("width") : 0;
        double height = videoInfo.has("height") ? videoInfo.getDouble("height") : 0;

        String imageUrl = videoInfo.has("jpeg") ? videoInfo.getString("jpeg") : null;
        String imagePath = videoInfo.has("jpegPath") ? videoInfo.getString("jpegPath") : null;
        String imagePage = videoInfo.has("jpegPage") ? videoInfo.getString("jpegPage") : null;

        String mjpegUrl = videoInfo.has("mjpeg") ? videoInfo.getString("mjpeg") : null;
        String hlsUrl = videoInfo.has("hls") ? videoInfo.getString("hls") : null;

        String username = videoInfo.has("username") ? videoInfo.getString("username") : null;
        String password = videoInfo.has("password") ? videoInfo.getString("password") : null;

        // Bad geometry returns silently with no reply to callbackID; a negative width or height
        // still passes this test.
        if (scale <= 0 || width == 0 || height == 0) {
            return;
        }

        // Sizes use both the per-view scale and globalScale, but margins use only globalScale. For
        // width 320, scale 1.5 and globalScale 2, the width is 960 pixels, while left 10 becomes
        // 20. Each float product is rounded to the nearest int.
        int actualWidth = Math.round((float) (width * scale) * globalScale);
        int actualHeight = Math.round((float) (height * scale) * globalScale);
        int actualMarginTop = Math.round((float) top * globalScale);
        int actualMarginLeft = Math.round((float) left * globalScale);

        AddWebCamViewRunnable job = null;
        // Only the first usable source is taken, in the order mjpeg, jpeg, hls, jpegPath,
        // jpegPage. A source is usable when it is non-empty and not the text "null" in any letter
        // case, so {"mjpeg":"null","hls":"x"} yields an HLS view.
        if (mjpegUrl != null && mjpegUrl.length() > 0 && !mjpegUrl.equalsIgnoreCase("null")) {
            job = new AddMjpegCamViewRunnable(mjpegUrl, username, password, activity, actualWidth, actualHeight, actualMarginTop, actualMarginLeft, keepRatio);
        } else if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.equalsIgnoreCase("null")) {
            job = new AddJpegCamViewRunnable(imageUrl, username, password, activity, actualWidth, actualHeight, actualMarginTop, actualMarginLeft, keepRatio);
        } else if (hlsUrl != null && hlsUrl.length() > 0 && !hlsUrl.equalsIgnoreCase("null")) {
            job = new AddHlsCamViewRunnable(hlsUrl, username, password, activity, actualWidth, actualHeight, actualMarginTop, actualMarginLeft, keepRatio);
        } else if (imagePath != null && imagePath.length() > 0 && !imagePath.equalsIgnoreCase("null")) {
            job = new AddJpegPathCamViewRunnable(imagePath, username, password, activity, actualWidth, actualHeight, actualMarginTop, actualMarginLeft, keepRatio);
        } else if (imagePage != null && imagePage.length() > 0 && !imagePage.equalsIgnoreCase("null")) {
            job = new AddJpegPageCamViewRunnable(imagePage, username, password, activity, actualWidth, actualHeight, actualMarginTop, actualMarginLeft, keepRatio);
        }

        // With no usable source the script gets an error object with close set to 1; otherwise the
        // runnable sends the reply later.
        if (job == null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", "videoinfo invalid");
            jsonObject.put("close", 1);
            callback.get().callJsFunc(callbackID, jsonObject.toString());
        } else {
            job.setCallbackID(callbackID);
            // The view is built and attached on the UI thread, so add returns before the view
            // exists.
            activity.runOnUiThread(job);
        }
    }

    /**
     * Each view is stopped before it is detached, then the list is emptied; the id counter is kept
     * and no reply is sent.
     */
    public void removeAll(Activity activity, String json, int callbackID) throws Exception {
        Log.d("XCWebCamViewHandler", "removeAll");

        XCWebCamView tmpView;
        for (Iterator<XCWebCamView> it = camViews.iterator(); it.hasNext(); ) {
            tmpView = it.next();
            if (tmpView != null) {
                tmpView.stop();
                tmpView.removeFromParent();
            }
        }
        camViews.clear();
    }

    /**
     * Pauses and then hides each view, leaving it in the list so showAll can bring it back.
     */
    public void hideAll(Activity activity, String json, int callbackID) throws Exception {
        Log.d("XCWebCamViewHandler", "hideAll");

        XCWebCamView tmpView;
        for (Iterator<XCWebCamView> it = camViews.iterator(); it.hasNext(); ) {
            tmpView = it.next();
            if (tmpView != null) {
                tmpView.pause();
                tmpView.hide();
            }
        }
    }

    /**
     * Reverses hideAll by resuming and then showing each recorded view.
     */
    public void showAll(Activity activity, String json, int callbackID) throws Exception {
        Log.d("XCWebCamViewHandler", "showAll");
        XCWebCamView tmpView;
        for (Iterator<XCWebCamView> it = camViews.iterator(); it.hasNext(); ) {
            tmpView = it.next();
            if (tmpView != null) {
                tmpView.resume();
                tmpView.show();
            }
        }
    }

    public void updateWelcomeUrl(Activity activity, String json, int callbackID) throws Exception {

        Log.d("XCWebCamViewHandler", "updateWelcomeUrl");

        JSONTokener tokener = new JSONTokener(json);
        JSONObject videoInfo = new JSONObject(tokener);

        // A missing viewId becomes -1, which no view has, because ids start at 1.
        int actualViewId = videoInfo.has("viewId") ? videoInfo.getInt("viewId") : -1;

        String hlsUrl = videoInfo.has("hls") ? videoInfo.getString("hls") : null;

        // Only HLS views with the matching id are retargeted, through the one-argument setUrl. A
        // missing or "null" hls value, or no matching view, changes nothing, and no reply is sent
        // either way.
        if (hlsUrl != null && hlsUrl.length() > 0 && !hlsUrl.equalsIgnoreCase("null")) {
            XCWebCamView tmpView;
            for (Iterator<XCWebCamView> it = camViews.iterator(); it.hasNext(); ) {
                tmpView = it.next();
                if (tmpView != null) {
                    if (tmpView.getViewId() == actualViewId && tmpView instanceof XCHlsCamView) {
                        ((XCHlsCamView) tmpView).setUrl(hlsUrl);
                    }
                }
            }
        }
    }

    /**
     * Each Add...Runnable subclass keeps a source address and its credentials, and builds its own
     * view type in generateCamView.
     */
    private static class AddMjpegCamViewRunnable extends AddWebCamViewRunnable {

        private String url;
        private String username;
        private String password;

        public AddMjpegCamViewRunnable(String url, String username, String password, Activity activity, int width, int height, int top, int left, boolean keepRatio) {
            super(activity, width, height, top, left, keepRatio);
            this.url = url;
            this.username = username;
            this.password = password;
        }

        @Override
        protected View generateCamView() throws Exception {
            // A collected activity yields null, which makes run end quietly with no reply.
            Activity act = activity.get();
            if (act == null) {
                return null;
            }

            XCMjpegCamView mjpegView = new XCMjpegCamView(act);
            mjpegView.setUrl(url, username, password);

            return mjpegView;
        }
    }

    /**
     * Same steps as the MJPEG job, building an XCJpegCamView from a jpeg address.
     */
    private static class AddJpegCamViewRunnable extends AddWebCamViewRunnable {

        private String url;
        private String username;
        private String password;
        public AddJpegCamViewRunnable(String url, String username, String password, Activity activity, int width, int height, int top, int left, boolean keepRatio) {
            super(activity, width, height, top, left, keepRatio);
            this.url = url;
            this.username = username;
            this.password = password;
        }

        @Override
        protected View generateCamView() throws Exception {
            Activity act = activity.get();
            if (act == null) {
                return null;
            }

            XCJpegCamView jpegView = new XCJpegCamView(act);
            jpegView.setUrl(url, username, password);

            return jpegView;
        }
    }

    /**
     * Same steps, building an XCJpegPathCamView from the jpegPath value.
     */
    private static class AddJpegPathCamViewRunnable extends AddWebCamViewRunnable {

        private String url;
        private String username;
        private String password;
        public AddJpegPathCamViewRunnable(String url, String username, String password, Activity activity, int width, int height, int top, int left, boolean keepRatio) {
            super(activity, width, height, top, left, keepRatio);
            this.url = url;
            this.username = username;
            this.password = password;
        }

        @Override
        protected View generateCamView() throws Exception {
            Activity act = activity.get();
            if (act == null) {
                return null;
            }

            XCJpegPathCamView jpegView = new XCJpegPathCamView(act);
            jpegView.setUrl(url, username, password);

            return jpegView;
        }
    }

    /**
     * Same steps, building an XCJpegPageCamView from the jpegPage value.
     */
    private static class AddJpegPageCamViewRunnable extends AddWebCamViewRunnable {

        private String url;
        private String username;
        private String password;
        public AddJpegPageCamViewRunnable(String url, String username, String password, Activity activity, int width, int height, int top, int left, boolean keepRatio) {
            super(activity, width, height, top, left, keepRatio);
            this.url = url;
            this.username = username;
            this.password = password;
        }

        @Override
        protected View generateCamView() throws Exception {
            Activity act = activity.get();
            if (act == null) {
                return null;
            }

            XCJpegPageCamView jpegView = new XCJpegPageCamView(act);
            jpegView.setUrl(url, username, password);

            return jpegView;
        }
    }

    /**
     * Same steps for HLS, except that the credentials are passed only when a username was given.
     */
    private static class AddHlsCamViewRunnable extends AddWebCamViewRunnable {

        private String hls;
        private String username;
        private String password;
        public AddHlsCamViewRunnable(String url, String username, String password, Activity activity, int width, int height, int top, int left, boolean keepRatio) {
            super(activity, width, height, top, left, keepRatio);
            this.hls = url;
            this.username = username;
            this.password = password;
        }

        @Override
        protected View generateCamView() throws Exception {
            Activity act = activity.get();
            if (act == null) {
                return null;
            }

            XCHlsCamView hlsView = new XCHlsCamView(act);
            // Without a username the one-argument setUrl is used and any password is dropped.
            if (username == null) {
                hlsView.setUrl(hls);
            } else {
                hlsView.setUrl(hls, username, password);
            }

            return hlsView;
        }
    }

    /**
     * Base for the posted jobs: it holds the computed geometry and the callback id, and run does
     * the attaching and replying shared by every source kind.
     */
    private static abstract class AddWebCamViewRunnable implements Runnable {
        protected int callbackID;
        /**
         * Weak so a queued job does not keep a finished activity alive.
         */
        protected final WeakReference<Activity> activity;

        protected int width;
        protected int height;
        protected int top;
        protected int left;
        protected boolean keepRatio;

        protected abstract View generateCamView() throws Exception;

        public AddWebCamViewRunnable(Activity activity, int width, int height, int top, int left, boolean keepRatio)
        {
            this.activity = new WeakReference<Activity>(activity);
            this.width = width;
            this.height = height;
            this.top = top;
            this.left = left;
            this.keepRatio = keepRatio;
        }

        /**
         * Must be set before the job is posted, since run reads it for both the success and the
         * error reply.
         */
        public void setCallbackID(int callbackID) {
            this.callbackID = callbackID;
        }

        @Override
        public void run() {
            try {
                Activity act = activity.get();
                // generateCamView may throw, for example from setUrl; the catch below turns that
                // into an error reply.
                View view = generateCamView();

                if (act == null || view == null) {
                    return;
                }

                // If the splash image is still visible, the new view is hidden right after it is
                // recorded.
                ImageView cover = (ImageView) act.findViewById(R.id.splash_view);
                boolean needHide = cover.getVisibility() == View.VISIBLE;

                RelativeLayout mainView = (RelativeLayout) act.findViewById(R.id.main_view);
                // Margins are in pixels from the main layout's top-left corner.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                params.topMargin = top;
                params.leftMargin = left;

                view.setLayoutParams(params);
                mainView.addView(view);

                // The counter is bumped for every attached view, even one that is not an
                // XCWebCamView, so such a view still uses up an id.
                XCWebCamViewHandler.getInstance().viewId++;
                if (view instanceof XCWebCamView) {
                    XCWebCamView camView = (XCWebCamView) view;
                    camView.setViewId(XCWebCamViewHandler.getInstance().viewId);
                    camView.setKeepRatio(keepRatio);
                    // Only XCWebCamView instances are recorded, so only they are reached by
                    // removeAll, hideAll, showAll and updateWelcomeUrl.
                    camViews.add(camView);
                    if (needHide) {
                        camView.hide();
                    }
                }

                // HLS views are not started here
                if (!(view instanceof XCHlsCamView) && view instanceof XCWebCamView) {
                    ((XCWebCamView) view).start();
                }

                // The reply carries the new id, which the script needs for updateWelcomeUrl,
                // together with close set to 1.
                JSONObject json = new JSONObject();
                json.put("viewId", XCWebCamViewHandler.getInstance().viewId);
                json.put("close", 1);
                XCWebCamViewHandler.getInstance().callback.get().callJsFunc(callbackID, json.toString());
            } catch (Exception e) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("error", e.getMessage());
                    json.put("close", 1);
                    XCWebCamViewHandler.getInstance().callback.get().callJsFunc(callbackID, json.toString());
                } catch (Exception ex) {}
            }
        }
    }
}
