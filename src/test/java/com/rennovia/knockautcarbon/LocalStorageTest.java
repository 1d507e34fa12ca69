/*
 * Checks the page's local storage through the host bridge. A value written through the bridge goes
 * into the activity's private preferences file, named after the package plus ".localstorage". It
 * is kept under the key with a "___[enc]" suffix, as a "v2:"-prefixed string that does not contain
 * the plain text. It reads back both at once and after the activity is destroyed and a new one is
 * built. A value put directly under the bare key reads back unchanged, and an absent key reads as
 * null.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.zallelix.xcahost.webview.WebAppInterface;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocalStorageTest extends BridgeTestBase {

    @Test
    public void itemIsStoredEncryptedAndReadsBackAfterRestart() {
        bridge.setLocalStorageItem("token", "secret value");
        assertEquals("secret value", bridge.getLocalStorageItem("token"));

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".localstorage", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("token"));
        String stored = prefs.getString("token___[enc]", "");
        assertTrue(stored.startsWith("v2:"));
        assertFalse(stored.contains("secret value"));

        // Destroying the first activity and building a new one shows the value lives in the
        // preferences file and not in the old bridge; the new bridge is taken from the new
        // activity's WebView under the name "XCAHost".
        controller.pause().stop().destroy();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebAppInterface restartedBridge = (WebAppInterface) shadowOf((WebView) restarted.findViewById(R.id.web_view))
                .getJavascriptInterface("XCAHost");
        assertEquals("secret value", restartedBridge.getLocalStorageItem("token"));
    }

    @Test
    public void plainOrMissingItemsReadAsStored() {
        // commit writes synchronously, so the plain entry is stored before the bridge reads it.
        activity.getSharedPreferences(activity.getPackageName() + ".localstorage", Context.MODE_PRIVATE)
                .edit().putString("old", "plain").commit();
        assertEquals("plain", bridge.getLocalStorageItem("old"));
        assertNull(bridge.getLocalStorageItem("missing"));
    }
}
