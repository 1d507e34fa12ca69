/*
 * Answers requests for the device's current location, sending latitude and longitude, or an error,
 * back to every waiting JavaScript callback id. Requests that arrive while one is in flight only
 * add their id, and all ids are answered together and then cleared. A request checks Play
 * services, connects a GoogleApiClient and checks location settings. It then uses the last known
 * location or, if there is none, asks for updates with a six-second timeout. Every success and
 * failure path resets the requestLocation flag and, once the client exists, disconnects it.
 */
package com.zallelix.xcahost.module.locationservice;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class XCLocationServiceHandler implements Module, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, LocationListener {

    private static XCLocationServiceHandler instance;
    private WeakReference<ModuleCallback> callback;

    // check the location of the device
    private AtomicBoolean requestLocation = new AtomicBoolean(false);
    /**
     * Ids waiting on the current request; an id already present is not added twice, and the list
     * is emptied after each answer.
     */
    private List<Integer> getLocationCallbacks = new ArrayList<>(0);
    /**
     * Built on the first request that finds Play services available and reused afterwards; each
     * later request connects it again.
     */
    private GoogleApiClient mGoogleApiClient = null;
    private Timer updateLocationTimeout = null;

    private XCLocationServiceHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    public static XCLocationServiceHandler getInstance() {
        if (instance == null) {
            throw new NullPointerException("XCLocationServiceHandler did not initialized yet");
        }
        return instance;
    }

    public static XCLocationServiceHandler init(ModuleCallback callback) {
        instance = new XCLocationServiceHandler(callback);
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String name, String arg, int callbackId) throws Exception {
        Method method = this.getClass().getDeclaredMethod(name, Activity.class, String.class, int.class);
        method.invoke(this, activity, arg, callbackId);
    }

    /**
     * Synchronized on the instance, like the success and failure handlers, so ids cannot be added
     * while the list is being answered and cleared.
     */
    public synchronized void getCurrentLocation(Activity activity, String arg, int callbackId) throws Exception {
        // avoid create repeat request
        if (!getLocationCallbacks.contains(callbackId)) getLocationCallbacks.add(callbackId);
        // The running request will also answer this id, so nothing new is started.
        if (requestLocation.get()) {
            Log.d("XCLocationService", "require current location running");
            return;
        }
        requestLocation.set(true);
        int response = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (response != ConnectionResult.SUCCESS) {
            onGetLocationFailed("google play service not available:" + response);
            return;
        }

        // initiate google play service api rquest client
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // When already connected, the settings check runs at once; otherwise onConnected continues
        // after connect, and a connect already under way is left to finish.
        if (mGoogleApiClient.isConnected()) {
            requireLocationSettings();
        } else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    @SuppressWarnings("MissingPermission")
    private void requireLocationUpdate() {
        Log.d("XCLocationService", "request location update");
        LocationRequest locationRequest = new LocationRequest();
        // Asks for updates every 5 seconds, or as often as every second if they are available
        // sooner; the first update ends the request.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);

        // If no update arrives within 6000 ms, the timer's thread fails the request; each call
        // creates a new Timer.
        updateLocationTimeout = new Timer();
        updateLocationTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                onUpdateLocationFailed("update location timeout");
            }
        }, 6000);
    }

    private void requireLocationSettings() {
        try{
            Log.d("XCLocationService", "location service connected");
            // get location service settings
            LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder().build();
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, locationSettingsRequest);
            // The outcome arrives asynchronously in onResult.
            result.setResultCallback(this);
        } catch (SecurityException e) {
            onGetLocationFailed(e.getMessage());
        } catch (Exception e) {
            onGetLocationFailed(e.getMessage());
        }
    }

    private synchronized void onGetLocationSuccess(Location result) {
        Log.d("XCLocationService", "get location success");
        requestLocation.set(false);
        // Disconnecting here means the next request goes through connect and onConnected again.
        mGoogleApiClient.disconnect();
        JSONObject obj = new JSONObject();
        try {
            obj.put("latitude", result.getLatitude());
            obj.put("longitude", result.getLongitude());
        } catch (JSONException e) { }

        for (int callbackId : getLocationCallbacks) {
            // Each waiting id gets the same JSON, for example {"latitude":1.5,"longitude":2.5}.
            callback.get().callJsFunc(callbackId, obj.toString());
        }
        getLocationCallbacks.clear();
    }

    private synchronized void onGetLocationFailed(String error) {
        Log.d("XCLocationService", "get location failed:" + (error == null ? "" : error));
        requestLocation.set(false);
        // the client is not created yet when play services are unavailable
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        JSONObject obj = new JSONObject();
        try {
            // A null error, such as from an exception without a message, leaves the object empty,
            // because org.json's put removes a key whose value is null.
            obj.put("error", error);
        } catch (JSONException e) { }

        for (int callbackId : getLocationCallbacks) {
            callback.get().callJsFunc(callbackId, obj.toString());
        }
        getLocationCallbacks.clear();
    }

    private void onUpdateLocationSuccess(Location result) {
        Log.d("XCLocationService", "update location success");
        // The timer is cancelled before the answer goes out, so a successful update is not
        // followed by a timeout answer.
        if (updateLocationTimeout != null) updateLocationTimeout.cancel();
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        onGetLocationSuccess(result);
    }

    private void onUpdateLocationFailed(String error) {
        Log.d("XCLocationService", "update location failed:" + error);
        if (updateLocationTimeout != null) updateLocationTimeout.cancel();
        // Also reached from the Timer thread when the 6000 ms timeout fires.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        onGetLocationFailed(error);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Resumes a request that started connect() in getCurrentLocation.
        requireLocationSettings();
    }

    @Override
    public void onConnectionSuspended(int i) { }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("XCLocationService", "location service connection failed");
        // The error text is the numeric code and the message joined by a colon.
        onGetLocationFailed(connectionResult.getErrorCode() + ":" + connectionResult.getErrorMessage());
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onResult(LocationSettingsResult result) {
        Log.d("XCLocationService", "location service get location settings result");

        if (!result.getStatus().isSuccess()) {
            onGetLocationFailed("get location settings failed");
            return;
        }

        LocationSettingsStates states = result.getLocationSettingsStates();
        // Present means the device has a location provider at all; usable means it is also
        // enabled.
        if (!states.isLocationPresent()) {
            onGetLocationFailed("no location provider for android device");
        } else if (!states.isLocationUsable()) {
            onGetLocationFailed("location provider is disabled");
        } else {
            try {
                // getLastLocation is null when no location is cached, and that case falls through
                // to live updates.
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (location != null) {
                    onGetLocationSuccess(location);
                } else {
                    requireLocationUpdate();
                }
            } catch (SecurityException e) {
                onGetLocationFailed(e.getMessage());
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("XCLocationService", "receive location update");
        // The first update ends the request and removes the listener.
        onUpdateLocationSuccess(location);
    }

}
