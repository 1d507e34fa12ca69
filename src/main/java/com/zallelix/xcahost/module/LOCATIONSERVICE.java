/*
 * Sends every call unchanged to XCLocationServiceHandler.getInstance(), a handler whose init
 * ModuleHandler.init calls with the shared ModuleCallback.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.locationservice.XCLocationServiceHandler;

public class LOCATIONSERVICE implements Module {
	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCLocationServiceHandler.getInstance().callHostFunc(activity, funcname,
				params, callBack);
	}
}
