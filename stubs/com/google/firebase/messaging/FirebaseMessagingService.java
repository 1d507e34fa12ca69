/* Stand-in for Firebase messaging's FirebaseMessagingService: a service that is told of new
 * registration tokens; no Firebase server here, so only a caller hands it one. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
