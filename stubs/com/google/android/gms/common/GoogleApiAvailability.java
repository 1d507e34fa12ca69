/* Stand-in for Play services' GoogleApiAvailability: the services here are the local stand-ins,
   always present. */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() { }

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    public int isGooglePlayServicesAvailable(Context context) {
        // Fixed SUCCESS, unlike Play services.
        return ConnectionResult.SUCCESS;
    }
}
