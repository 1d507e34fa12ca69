/*
 * Host side that SystemHandler calls to hide the start screen or reload the web view.
 */
package com.zallelix.xcahost.module.system;

public interface SystemHandlerListener {
    public void hideStartscreen();
    public void refreshWebView();
}
