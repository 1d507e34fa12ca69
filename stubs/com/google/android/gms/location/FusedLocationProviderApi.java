/* Stand-in for Play services' FusedLocationProviderApi: hands on to the platform's LocationManager
   (last known locations, and updates from its enabled gps and network providers); like Play
   services, it throws a SecurityException when the app holds neither location permission. */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwards = new HashMap<>();

    FusedLocationProviderApi() { }

    /** The newest (by time) last known location among all providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = LocationServices.connectedManager(client);
        checkPermission(client);
        Location newest = null;
        for (String p : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
        }
        return newest;
    }

    /**
     * Returns nothing, where Play services returns a PendingResult<Status>. Only the request's
     * interval is used; its priority and fastest interval are ignored.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = LocationServices.connectedManager(client);
        checkPermission(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        forwards.put(listener, forward);
        List<String> all = lm.getAllProviders();
        // Only the gps and network providers are asked for updates, with a minimum distance of 0.
        for (String p : LocationServices.PROVIDERS) {
            if (all.contains(p) && lm.isProviderEnabled(p)) {
                lm.requestLocationUpdates(p, request.getInterval(), 0f, forward, Looper.getMainLooper());
            }
        }
    }

    private static void checkPermission(GoogleApiClient client) {
        Context c = client.getContext();
        if (c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("the app holds no fine or coarse location permission");
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = forwards.remove(listener);
        if (forward != null) LocationServices.manager(client).removeUpdates(forward);
    }
}
