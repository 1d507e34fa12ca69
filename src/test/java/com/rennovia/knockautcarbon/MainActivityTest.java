/*
 * Covers MainActivity's start-up and its host bridge. At start the bridge is registered and the
 * bundled index page is loaded, and the splash view stays visible until the page calls SYSTEM
 * hideStartscreen. The bridge reports the language, the size in density-independent pixels, the
 * scale and the files folder. The tests also check the error for an unknown module, that a
 * recreated activity answers CAMVIEW on its new WebView, and that the exit menu item finishes only
 * after its dialog is confirmed. Calls into the page are seen through the URLs that
 * RecordingWebViewShadow records.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

public class MainActivityTest extends BridgeTestBase {

    @Test
    public void startRegistersBridgeAndLoadsPage() {
        assertNotNull(bridge);
        assertTrue(RecordingWebViewShadow.URLS.contains("file:///android_asset/www/index.html"));
    }

    @Test
    public void splashShowsUntilPageHidesIt() {
        View splash = activity.findViewById(R.id.splash_view);
        assertEquals(View.VISIBLE, splash.getVisibility());
        bridge.callHostFunc("SYSTEM", "hideStartscreen", "{}", -1);
        // The splash change is checked only after idling the main looper, which runs whatever the
        // call queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void deviceFactsAnswerWhatTheActivitySet() {
        float density = activity.getResources().getDisplayMetrics().density;
        View mainView = activity.findViewById(R.id.main_view);
        // Idling first lets pending layout work run so the main view has its final size.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Locale.getDefault().getLanguage(), bridge.getLanguage());
        assertTrue(bridge.getWidth() > 0);
        // Sizes are pixels divided by density and truncated: a 1080-pixel width at density 2.625
        // gives 411, and that density gives a scale of 262.
        assertEquals((int) (mainView.getWidth() / density), bridge.getWidth());
        assertEquals((int) (mainView.getHeight() / density), bridge.getHeight());
        assertEquals((int) (density * 100), bridge.getScale());
        assertEquals(activity.getFilesDir().getAbsolutePath(), bridge.getDocumentsFolder());
        // The activity tells the page its size by loading a javascript: URL, which the recording
        // shadow keeps.
        assertTrue(RecordingWebViewShadow.URLS.contains("javascript:XC.webviewSizechange("
                + bridge.getWidth() + ", " + bridge.getHeight() + ")"));
    }

    @Test
    public void unknownModuleAnswersError() throws Exception {
        JSONObject reply = callJson("NOSUCHMODULE", "anything", "{}");
        assertEquals("no such module:NOSUCHMODULE", reply.getString("error"));
    }

    @Test
    public void activityMadeAnewGetsCamViewRepliesOnItsOwnWebView() throws Exception {
        // After the old activity is destroyed and a new one started, the CAMVIEW reply must be
        // loaded into webView as it stands after startActivity.
        controller.pause().stop().destroy();
        startActivity();
        int id = send("CAMVIEW", "add", "{\"width\": 100, \"height\": 50}");
        // With only width and height the call answers "videoinfo invalid"; that error reply is
        // what shows which WebView receives callbacks.
        assertEquals("videoinfo invalid", new JSONObject(reply(id, 5000)).getString("error"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:XC.callCallback(" + id + ", "));
    }

    @Test
    public void exitMenuAsksThenFinishes() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.exit_program));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Opening the dialog alone must not finish the activity.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Confirming also notifies the page through XC.applicationWillExit.
        assertTrue(RecordingWebViewShadow.URLS.contains("javascript:XC.applicationWillExit()"));
    }
}
