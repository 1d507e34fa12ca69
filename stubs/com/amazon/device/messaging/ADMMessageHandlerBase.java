/* Stand-in for Amazon Device Messaging's ADMMessageHandlerBase: the intent service that is told
 * of ADM registration results; no ADM server here, so only a caller tells it of one. */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onUnregistered(String registrationId);

    /**
     * Empty; ADM dispatches intents to callbacks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
