/* Stand-in for Amazon Device Messaging's ADM: supported, but with no ADM server here no
 * registration id is ever delivered, so it stays null and startRegister gets no answer. */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
    private final Context context;
    private String registrationId;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        // Always true, unlike ADM's device check.
        return true;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void startRegister() {
        // A real device would ask the ADM server for an id; none exists, so nothing is sent.
    }
}
