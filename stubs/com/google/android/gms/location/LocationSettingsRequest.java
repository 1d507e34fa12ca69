/* Stand-in for Play services' LocationSettingsRequest: asks about the location settings. */
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() { }

    public static final class Builder {
        public LocationSettingsRequest build() { return new LocationSettingsRequest(); }
    }
}
