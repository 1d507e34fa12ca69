/*
 * Shows a single centered play/pause button over a video view and toggles playback when it is
 * tapped. The constructor inserts the button into the given parent with RelativeLayout centering
 * rules. setMediaPlayer supplies the player that the button reads and drives. show, hide and
 * onClick set the icon and visibility. Auto-hiding goes through one HIDE handler message, which is
 * cancelled and re-posted so only one is pending, and it is scheduled only while the player is
 * playing.
 */
package com.zallelix.xcahost.webcamview.hls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

/**
 * Implements a controller for controlling the playback of the
 * {@link android.widget.VideoView}. This MC extends
 * {@link android.widget.MediaController}, and adds a large play
 * button in the middle of the video when playback has paused.
 */
public class CustomMediaController extends MediaController implements View.OnClickListener {

    private static final int HIDE = 1;

    /**
     * Bound to the looper of the thread that builds the controller; it holds the controller weakly
     * so a queued HIDE does not keep it alive.
     */
    private Handler handler = new CustomHanlder(this);

    private Button playButton;

    /**
     * onClick and show need this to query and drive the player; it is null until setMediaPlayer is
     * called, and they treat null as paused or return early.
     */
    private MediaController.MediaPlayerControl player;

    public CustomMediaController(Context context, ViewGroup parent) {
        super(context);

        playButton = new Button(context);
        playButton.setWidth(50);
        playButton.setHeight(50);
        playButton.setBackgroundResource(android.R.drawable.ic_media_play);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The parent receives RelativeLayout params, so it must be a RelativeLayout for the
        // centering rule to apply.
        parent.addView(playButton, params);
        playButton.setOnClickListener(this);
    }
    
    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        super.setMediaPlayer(player);
        this.player = player;
    }

    @Override
    public void show() {
        Log.d("CustomMediaController", "show");
        // While playing, the button fades after a default timeout of five seconds.
        show(5000);
    }

    @Override
    public void show(int timeout) {
        Log.d("CustomMediaController", "show timeout:" + timeout);
        // An already visible button is left alone, so repeated show calls neither change the icon
        // nor restart the hide timer.
        if (playButton.getVisibility() == View.VISIBLE) return;
        
        boolean playing = player != null && player.isPlaying();
        playButton.setBackgroundResource(playing 
             ? android.R.drawable.ic_media_pause 
             : android.R.drawable.ic_media_play);
        playButton.setVisibility(View.VISIBLE);

        Message msg = handler.obtainMessage(HIDE);
        // A zero timeout or a paused player leaves the button visible until tapped; otherwise any
        // earlier HIDE is dropped and a new one is queued, e.g. show(5000) while playing hides it
        // five seconds later.
        if (timeout != 0 && playing) {
            handler.removeMessages(HIDE);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    @Override
    public void hide() {
        Log.d("CustomMediaController", "hide");
        // Only the overlay button is hidden; INVISIBLE keeps its layout slot.
        playButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Intercept the click listener so that we can turn on/off the
     * controller and button.
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view) {
        if (player == null) return;
        // Pausing cancels the pending hide so the play icon stays on screen; starting shows the
        // pause icon and hides it two seconds later.
        if (player.isPlaying()) {
            player.pause();
            playButton.setBackgroundResource(android.R.drawable.ic_media_play);
            handler.removeMessages(HIDE);
            playButton.setVisibility(View.VISIBLE);
        } else {
            player.start();
            playButton.setBackgroundResource(android.R.drawable.ic_media_pause);
            Message msg = handler.obtainMessage(HIDE);
            handler.removeMessages(HIDE);
            handler.sendMessageDelayed(msg, 2000);
        }
    }
    
    private static class CustomHanlder extends Handler {
        private WeakReference<MediaController> controller;
        public CustomHanlder(MediaController controller) {
            this.controller = new WeakReference<MediaController>(controller);
        }

        /**
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            // The controller may already have been collected when a delayed message fires.
            if (controller.get() == null) return;
            if (msg.what == HIDE) {
                controller.get().hide();
            }
        }
    }
    
}
