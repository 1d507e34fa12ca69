/* Stand-in for Play services' LocationServices: the location API and its entry points, backed by
   the platform's LocationManager of the client's Context. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationServices() { }

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    static LocationManager connectedManager(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) throw new IllegalStateException("GoogleApiClient is not connected to LocationServices.API");
        return manager(client);
    }
}
