/*
 * Drives SYSTEM module calls and checks their effects through the activity and platform shadows.
 * refreshWebView reloads the WebView once. setKeepAlive sets and clears the window's
 * keep-screen-on flag together with a held wake lock. startApp and loadUrl start ACTION_VIEW
 * intents, or MainActivity itself when the scheme is the package name, and vibrate runs the
 * vibrator for 50 ms. A second play leaves the module's one player playing and looping. An unknown
 * function answers an error.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import com.zallelix.xcahost.module.system.SystemHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class SystemTest extends BridgeTestBase {

    @Test
    public void refreshWebViewReloads() {
        send("SYSTEM", "refreshWebView", "{}");
        // The reload runs on the main thread, so the looper is idled before counting reloads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void keepAliveSetsAndClearsKeepScreenOn() {
        send("SYSTEM", "setKeepAlive", "{\"value\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is tested as a bit in the window's flags, since other flags may be set too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        send("SYSTEM", "setKeepAlive", "{\"value\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startAppAndLoadUrlStartViewIntents() {
        send("SYSTEM", "startApp", "{\"scheme\":\"otherapp://open\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("otherapp://open", started.getDataString());
        send("SYSTEM", "loadUrl", "{\"url\":\"https://example.com/page\"}");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/page", started.getDataString());
        // Giving the app's own package name as the scheme starts MainActivity by its component
        // instead of a view intent.
        send("SYSTEM", "startApp", "{\"scheme\":\"" + activity.getPackageName() + "\"}");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vibrateVibrates() {
        send("SYSTEM", "vibrate", "{}");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void playTwiceLoopsTheSecondTrack() {
        // the app ships no sound; the player is given media info for an uncompressed framework asset,
        // and throws as a device does for a call in the wrong state
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // EMULATE makes each new player throw on calls made in the wrong state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        int first = send("SYSTEM", "play", "{\"music\":\"images/clock_font.png\"}");
        int second = send("SYSTEM", "play", "{\"music\":\"images/android-logo-mask.png\"}");
        // Neither play call answers on its callback id.
        assertEquals(List.of(), replies(first));
        assertEquals(List.of(), replies(second));
        // The player is read by reflection from the handler singleton's mediaPlayer field; after
        // the second play it must be playing and looping.
        MediaPlayer player = ReflectionHelpers.getField(SystemHandler.getInstance(), "mediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
    }

    @Test
    public void unknownFunctionAnswersError() throws Exception {
        assertTrue(callJson("SYSTEM", "noSuchFunction", "{}").has("error"));
    }
}
