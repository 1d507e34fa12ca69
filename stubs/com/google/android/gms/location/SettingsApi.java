/* Stand-in for Play services' SettingsApi: reads the gps and network providers of the platform's
   LocationManager. */
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class SettingsApi {
    SettingsApi() { }

    /** Succeeds with the present/usable states; a missing or disabled provider shows in the states. */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager lm = LocationServices.connectedManager(client);
        boolean present = false, usable = false;
        List<String> all = lm.getAllProviders();
        for (String p : LocationServices.PROVIDERS) {
            if (!all.contains(p)) continue;
            present = true;
            usable |= lm.isProviderEnabled(p);
        }
        // Always success; Play services answers RESOLUTION_REQUIRED when settings fall short.
        return new PendingResult<>(new LocationSettingsResult(new Status(0), new LocationSettingsStates(present, usable)));
    }
}
