/*
 * Runs device-level actions requested from JavaScript: background music from packaged assets,
 * keeping the screen and CPU awake, opening URIs or other apps, switching landscape permission,
 * vibration, a click sound, quitting the process, and forwarding start-screen and reload requests
 * to the SystemHandlerListener. callHostFunc picks the method by name. Each method takes the
 * activity, a JSON object string of arguments and a callback id that none of these methods uses.
 * State kept between calls is the single MediaPlayer, the wake lock and the landscape flag, and
 * the landscape flag depends on a screen size the host sets through setScreenInchSize.
 */
package com.zallelix.xcahost.module.system;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.zallelix.xcahost.module.Module;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SystemHandler implements Module {
    private static SystemHandler instance;
    private SystemHandlerListener listener;
    /**
     * Read by the host through isAllowLandscape and changed only by setAllowLandcapeOnPhone.
     */
    private boolean allowLandscape = true;
    /**
     * Diagonal size that limits landscape switching to screens of 6 inches or less; it stays 0.0
     * until set, which passes that check.
     */
    private double screenInchSize;
    private WakeLock wakeLock;
    /**
     * Created on the first play and reused, so only one track plays at a time.
     */
    private MediaPlayer mediaPlayer = null;

    private SystemHandler(SystemHandlerListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Each call replaces the shared instance; getInstance throws until this has run.
     */
    public static SystemHandler init(SystemHandlerListener listener) {
        instance = new SystemHandler(listener);
        return instance;
    }

    public static SystemHandler getInstance() {
        if (instance == null) {
            throw new NullPointerException("SystemHandler did not initialized");
        }
        return instance;
    }

    /**
     * 通过反射调用本对象中的同名方法
     *
     * @param activity
     * @param function 要调用的方法名
     * @param param    传入的参数
     * @param callback js回调id
     * @throws Exception
     */
    @Override
    public void callHostFunc(Activity activity, String function, String param, int callback) throws Exception {
        // Matches only methods declared here with exactly (Activity, String, int); an unknown name
        // throws NoSuchMethodException.
        Class<?>[] paramArgsClass = {android.app.Activity.class, String.class, int.class};
        Method method = getClass().getDeclaredMethod(function, paramArgsClass);
        method.invoke(this, activity, param, callback);
    }

    public void setScreenInchSize(double size) {
        this.screenInchSize = size;
    }

    public boolean isAllowLandscape() {
        return allowLandscape;
    }

    public void hideStartscreen(Activity activity, String pObj, int callback) throws Exception {
        // Without a listener the request is silently ignored, as in refreshWebView.
        if(listener != null) {
            listener.hideStartscreen();
        }
    }


    public void play(Activity activity, String pObj, int callback) throws Exception {
        // Arguments look like {"music": path}, with the path relative to the app's assets folder;
        // without that key nothing happens.
        JSONTokener tokener = new JSONTokener(pObj);
        JSONObject arguments = new JSONObject(tokener);
        if (arguments.has("music")) {
            Log.d("XCAHost",arguments.getString("music"));
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // reset returns the reused player to the idle state, the only state in which
            // setDataSource is accepted, and stops any track already playing.
            mediaPlayer.reset();
            AssetFileDescriptor afd = activity.getAssets().openFd(arguments.getString("music"));
            try {
                // Assets sit inside the package file, so the player needs the descriptor plus
                // start offset and length; the descriptor may be closed once setDataSource
                // returns.
                mediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            // prepare blocks on this thread until playback can start; the track then loops at full
            // volume until the next play call resets it.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    public void refreshWebView(Activity activity, String pObj, int callback) {
        if (listener != null) {
            listener.refreshWebView();
        }
    }

    public void exit(final Activity activity, String pObj, int callback) {
                // A failure in finish is ignored so that System.exit always ends the process.
                try {
                    activity.finish();
                } catch (Exception e) {
                }
                System.exit(0);

    }

    public void setKeepAlive(final Activity activity, String pObj, int callback) throws Exception {
        Log.d("XCAHost", "setKeepAlive");
        JSONTokener tokener = new JSONTokener(pObj);
        JSONObject arguments = new JSONObject(tokener);
        if (arguments.has("value")) {
            // Boolean.valueOf yields true only for the text "true" in any case; Android's
            // getString turns a JSON boolean into that text, so both forms work.
            final boolean alive = Boolean.valueOf(arguments.getString("value"));
            // Window flags must be changed on the UI thread, and the wake lock field is only
            // touched inside this runnable.
            activity.runOnUiThread(new Runnable() { //UI线程
                @Override
                public void run() {
                    if (alive) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // The partial wake lock is created once and acquired with a timeout of 60
                        // * 60 * 1000 = 3,600,000 ms; another true while it is held does not
                        // restart that hour.
                        if (wakeLock == null) {
                            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HCAHostWakeLock");
                        }
                        if (wakeLock.isHeld() == false) {
                            wakeLock.acquire(60 * 60 * 1000L); /*1 hour*/
                        }
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // Dropping the released lock means the next true creates a new one.
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                    }
                }
            });
        }
    }

    public void startApp(Activity activity, String pObj, int callback) throws Exception {
        Log.d("XCAHost", "startApp");
        JSONTokener tokener = new JSONTokener(pObj);
        JSONObject arguments = new JSONObject(tokener);
        if (arguments.has("scheme")) {
            String scheme = arguments.getString("scheme");
            // A value containing "://" is opened as a URI with ACTION_VIEW; anything else is
            // treated as a package name and started through its launch intent.
            if (scheme != null && scheme.length() > 0) {
                if(scheme.contains("://")) {
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.setData(Uri.parse(scheme));
                    try {
                        activity.startActivity(i);
                    }catch (ActivityNotFoundException e) {
                        Log.d("XCAHost", "can not find activity for "+scheme, e);
                    }
                }else {
                    try {
                        // getLaunchIntentForPackage gives null for a package with no launchable
                        // activity; the failing start is then caught and logged like any other
                        // error.
                        activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(scheme));
                    }catch(Exception e) {
                        Log.d("XCAHost", "can not launch app for "+scheme, e);
                    }
                }
            }
        }
    }

    public void setAllowLandcapeOnPhone(final Activity activity, String pObj, int callback) throws Exception {
        Log.d("XCAHost", "setAllowLandcapeOnPhone");
        JSONTokener tokener = new JSONTokener(pObj);
        JSONObject arguments = new JSONObject(tokener);
        // ACCELEROMETER_ROTATION is 1 when auto-rotate is on; the default -1 for a missing setting
        // blocks any change below.
        int autoLock = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
        Log.d("XCDEBUG", "auto rotate setting:" + autoLock);
        if (arguments.has("value")) {
            // Example: auto-rotate on, screenInchSize 5.5, allowLandscape true and value false, so
            // the flag becomes false and the activity is fixed with SCREEN_ORIENTATION_NOSENSOR;
            // on a 10-inch screen or with auto-rotate off the call changes nothing.
            boolean allow = arguments.getBoolean("value");
            if (autoLock == 1) {
                if (allow != allowLandscape) {
                    if (screenInchSize <= 6) {
                        allowLandscape = allow;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The runnable reads the field when it runs; USER lets the sensor
                                // rotate the screen as far as the user's rotation settings allow.
                                activity.setRequestedOrientation(allowLandscape ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                            }
                        });
                    }
                }
            }
        }
    }

    public void vibrate(final Activity activity, String pObj, int callback) {
        Log.d("XCAHost", "vibrate");
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // One 50 ms pulse; a missing vibrator service is skipped.
                vibrator.vibrate(50);
            }
        } catch (Exception e) {
            Log.e("XCERROR", e.getMessage());
        }
    }

    public void playClickSound(final Activity activity, String pObj, int callback) {
        try {
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Standard key click at half of the effect volume.
            audio.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.5f);
        } catch (Exception e) {
            Log.e("XCERROR", e.getMessage());
        }
    }

    public void loadUrl(Activity activity, String pObj, int callback) throws Exception {
        Log.d("XCAHost", "loadUrl");
        JSONTokener tokener = new JSONTokener(pObj);
        JSONObject arguments = new JSONObject(tokener);
        if (arguments.has("url")) {
            String url = arguments.getString("url");
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                // A null activity returns without starting anything; a URL no app can open makes
                // startActivity throw, which is printed and not reported to JS.
                if (activity == null)
                    return;
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
