/*
 * Passes each call through untouched to XCmDNSHandler's shared instance, which ModuleHandler.init
 * initialises with its callback.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.mdns.XCmDNSHandler;

public class MDNS implements Module {
	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCmDNSHandler.getInstance()
				.callHostFunc(activity, funcname, params, callBack);
	}
}
