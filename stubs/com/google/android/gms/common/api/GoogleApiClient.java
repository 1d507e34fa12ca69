/* Stand-in for Play services' GoogleApiClient: connecting always succeeds, reported on the main
   looper; the client keeps the Context the location stand-in reads its LocationManager from. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Connecting here binds to nothing and never reports a failure; the real client binds to the
 * Google Play services app and can fail.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;

    private final Context context;
    private final Set<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    private GoogleApiClient(Builder b) {
        context = b.context;
        apis = new HashSet<>(b.apis);
        callbacks = new ArrayList<>(b.callbacks);
    }

    public Context getContext() { return context; }

    public boolean isConnected() { return state == CONNECTED; }

    public boolean isConnecting() { return state == CONNECTING; }

    public boolean hasConnectedApi(Api api) { return isConnected() && apis.contains(api); }

    public void connect() {
        if (state != DISCONNECTED) return;
        state = CONNECTING;
        main.post(() -> {
            if (state != CONNECTING) return; // disconnected meanwhile
            state = CONNECTED;
            for (ConnectionCallbacks c : callbacks) c.onConnected(null);
        });
    }

    public void disconnect() { state = DISCONNECTED; }

    public static class Builder {
        private final Context context;
        private final Set<Api> apis = new HashSet<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            if (context == null) throw new NullPointerException("context");
            this.context = context;
        }

        public Builder addApi(Api api) { apis.add(api); return this; }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) { callbacks.add(listener); return this; }

        /** Kept for the callers' sake: connecting cannot fail here, so it is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }
}
