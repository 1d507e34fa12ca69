/*
 * XCJpegCamView variant whose start builds a JpegPageThread instead of a JpegThread; drawing, stop
 * and everything else are inherited.
 */
package com.zallelix.xcahost.webcamview.jpeg;

import android.content.Context;

import java.net.MalformedURLException;

public class XCJpegPageCamView extends XCJpegCamView {

    public XCJpegPageCamView(Context context) {
        super(context);
    }

    @Override
    public void start() {
        if (state == 0) {
            state = 1;
            try {
                if (th==null) {
                    th = new JpegPageThread(url, username, password, this);
                    th.start();
                }
            } catch (MalformedURLException e) {
                 e.printStackTrace();
            }
        }
    }
}
