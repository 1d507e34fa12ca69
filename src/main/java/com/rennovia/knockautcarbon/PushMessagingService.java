package com.rennovia.knockautcarbon;

import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.zallelix.xcahost.module.pushservice.XCPushServiceHandler;

/**
 * Receives the Firebase registration token: keeps it as "device_token" in the default preferences,
 * where the push handler reads it after a restart, and hands it to the push handler if one runs.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("device_token", token).apply();
        try {
            XCPushServiceHandler.getInstance().setFcmToken(token);
        } catch (NullPointerException e) {
            // no activity has started the handler yet; it reads "device_token" when one does
        }
    }
}
