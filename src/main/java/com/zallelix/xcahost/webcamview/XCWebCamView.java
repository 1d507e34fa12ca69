/*
 * Declares the controls a host uses on each camera view: playback lifecycle, visibility,
 * aspect-ratio flag, numeric id, and source address with credentials.
 */
package com.zallelix.xcahost.webcamview;

public interface XCWebCamView {
    void start();
    void stop();
    void pause();
    void resume();
    void removeFromParent();

    void show();
    void hide();

    void setKeepRatio(boolean keepRatio);

    void setViewId(int viewId);
    int getViewId();

    public void setUrl(String url, String username, String password) throws Exception;
}
