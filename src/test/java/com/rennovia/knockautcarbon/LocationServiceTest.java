/*
 * Drives the LOCATIONSERVICE getCurrentLocation call through Robolectric's shadow location
 * manager. Fine location permission is granted before each test; one test revokes it to get a
 * permission error and then grants it back to show that a later request still runs. A stored
 * last-known GPS fix answers at once with latitude and longitude. Without one, the reply to the
 * callback id waits until a location is simulated. With both the GPS and network providers turned
 * off, the call answers an error.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationServiceTest extends BridgeTestBase {

    /**
     * Shadow of the activity's LocationManager, through which the tests set last-known fixes,
     * simulate new ones and switch providers.
     */
    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a fix for the given provider at the given coordinates, stamped with the current
     * wall-clock time.
     */
    private static Location at(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Before
    public void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void deniedPermissionAnswersErrorAndALaterRequestRuns() throws Exception {
        // Denying first and granting afterwards checks that a refused request does not keep the
        // next one from answering.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(callJson("LOCATIONSERVICE", "getCurrentLocation", "{}").getString("error").contains("permission"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 48.1, 11.5));
        assertEquals(48.1, callJson("LOCATIONSERVICE", "getCurrentLocation", "{}").getDouble("latitude"), 1e-9);
    }

    @Test
    public void lastKnownLocationAnswers() throws Exception {
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 48.1, 11.5));
        JSONObject reply = callJson("LOCATIONSERVICE", "getCurrentLocation", "{}");
        assertEquals(48.1, reply.getDouble("latitude"), 1e-9);
        assertEquals(11.5, reply.getDouble("longitude"), 1e-9);
    }

    @Test
    public void firstUpdateAnswersWithoutLastLocation_disabledProvidersAnswerError() throws Exception {
        // Sent without waiting for the answer, because no fix exists yet; idling the main looper
        // runs queued main-thread work before the location is simulated.
        int id = send("LOCATIONSERVICE", "getCurrentLocation", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        locations().simulateLocation(at(LocationManager.GPS_PROVIDER, 52.5, 13.4));
        // The reply is compared as an exact JSON string, so it must hold just latitude and
        // longitude, in that order.
        assertEquals(new JSONObject().put("latitude", 52.5).put("longitude", 13.4).toString(), reply(id, 5000));

        // Both providers off is the case that answers "location provider is disabled".
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("location provider is disabled", callJson("LOCATIONSERVICE", "getCurrentLocation", "{}").getString("error"));
    }
}
