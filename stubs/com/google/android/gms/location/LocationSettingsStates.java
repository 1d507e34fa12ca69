/* Stand-in for Play services' LocationSettingsStates: whether a location provider exists and is on. */
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean present;
    private final boolean usable;

    public LocationSettingsStates(boolean locationPresent, boolean locationUsable) {
        present = locationPresent;
        usable = locationUsable;
    }

    public boolean isLocationPresent() { return present; }

    public boolean isLocationUsable() { return usable; }
}
