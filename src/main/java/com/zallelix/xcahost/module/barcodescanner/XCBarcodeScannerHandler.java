/*
 * Bridges script calls to the barcode scanner activity and sends JSON replies back through the
 * host's callJsFunc. callHostFunc dispatches by method name through reflection to showScanner or
 * supportScanner. showScanner starts BarcodeScanner only when none is running and queues the
 * caller's callback ID. onActivityResult must be forwarded by the host; it sends one reply to
 * every queued ID and empties the queue. init must run before getInstance.
 */
package com.zallelix.xcahost.module.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XCBarcodeScannerHandler 
	implements Module {

	public static final int REQUEST_CODE = 2000;
	
	public static final String PARAM_RESULT = "RESULT";
	public static final String PARAM_AUTOCLOSE = "AUTOCLOSE";
	public static final String PARAM_TEXT = "TEXT";
	
	/**
	 * Set by init; each init call replaces it.
	 */
	private static XCBarcodeScannerHandler instance;
	
    /**
     * Weak reference so this singleton does not keep the host alive.
     */
    private WeakReference<ModuleCallback> callback;
	
	/**
	 * Script callback IDs waiting for the next scan result; an ID already queued is not added
	 * twice.
	 */
	private List<Integer> callbackIDs = new ArrayList<Integer>(1);
	
	/**
	 * True from launch until onActivityResult, so repeated showScanner calls do not start a second
	 * scanner.
	 */
	private boolean activityRunning = false;
    
	private XCBarcodeScannerHandler(ModuleCallback host) {
		this.callback = new WeakReference<ModuleCallback>(host); 
    }
    
	public static XCBarcodeScannerHandler getInstance()
    {
		if (instance == null) {
			throw new NullPointerException("InAppPurchaseHandler did not initialized yet");
		}
		return instance;
    }

	public static XCBarcodeScannerHandler init(ModuleCallback host) {
		instance = new XCBarcodeScannerHandler(host);
		return instance;
    }

	@Override
	public void callHostFunc (Activity currentActivity, String func, String paramStr, int jsCallbackId)
		throws Exception {
		// func must name a method declared in this class taking exactly (Activity, String, int);
		// otherwise NoSuchMethodException propagates to the caller.
		final Method method = this.getClass().getDeclaredMethod(func, Activity.class, String.class, int.class);
		method.invoke(this, currentActivity, paramStr, jsCallbackId);
	}

	public void showScanner (Activity currentActivity, String paramStr, int jsCallbackId)
		throws Exception {

        // check if This device has camera
        if (!currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
           // Replies at once with {"error":"no camera"}; the ID is not queued.
           JSONObject ret = new JSONObject();
           ret.put("error", "no camera");
           callback.get().callJsFunc(jsCallbackId, ret.toString());
           return;
        }

        if (!activityRunning) {
        	boolean autoClose = true;
        	JSONObject text = null;
        	// Example: {"autoClose":false,"text":{"ok":"Go"}} launches with auto-close off and the
        	// labels passed on as a JSON string; invalid JSON falls back to defaults.
        	if (paramStr != null) {
        		try {
        			JSONObject params = new JSONObject(paramStr);
        			if (params.has("autoClose"))
        				autoClose = params.getBoolean("autoClose"); 
        			if (params.has("text"))
        				text = params.getJSONObject("text");
        		}
        		catch (JSONException e) {
        			// ignore
        		}
        	}
        	/* Put parameter */
        	Intent inMessage = new Intent(currentActivity, BarcodeScanner.class); 
        	// Always set, so the activity reads an explicit value rather than getBoolean's false
        	// default.
        	inMessage.putExtra(PARAM_AUTOCLOSE, autoClose);
        	if (text != null)
    			inMessage.putExtra(PARAM_TEXT, text.toString());
        	/* Start Activity */
        	currentActivity.startActivityForResult(inMessage, REQUEST_CODE);
        	activityRunning = true;
        }
        // Queued even when a scanner is already running, so a second caller receives the same
        // result.
        if (!callbackIDs.contains(jsCallbackId))
        	callbackIDs.add(jsCallbackId);

	}
	
	public void supportScanner (Activity currentActivity, String paramStr, int jsCallbackId)
			throws Exception {

        // check if This device has camera
		boolean supported = currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		JSONObject ret = new JSONObject();
		// Reply is {"value":true} or {"value":false}.
		ret.put("value", supported);
        callback.get().callJsFunc(jsCallbackId, ret.toString());
	}	

	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Reset before the checks below, so a null intent still allows a new launch; queued IDs
		// then wait for the next scan's result.
		activityRunning = false;

		if (data == null)
			return;
        		
		if (requestCode != REQUEST_CODE) {
			return;
		}
		
		String resultStr = data.getStringExtra(PARAM_RESULT);
        JSONObject ret = new JSONObject();
        try {
	        // Cancel gives {"error":"aborted"}, OK gives {"value":text}; any other result code
	        // sends "{}".
	        switch (resultCode) {
		        case Activity.RESULT_CANCELED:
					ret.put("error", "aborted");
					break;
				case Activity.RESULT_OK:
					ret.put("value", resultStr);
					break;
	        }
        } catch (JSONException e) {
			Log.e("XCHost", e.getMessage());
		}
        
        // Every queued ID receives the same JSON, then the queue is emptied.
        for (Integer i: callbackIDs)
        	callback.get().callJsFunc(i, ret.toString());
		callbackIDs.clear();
	
	}
	
}
