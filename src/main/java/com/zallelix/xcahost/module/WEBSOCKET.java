/*
 * Sends every call straight to XCWebSocketHandler's shared instance, which ModuleHandler.init
 * initialises with the same callback as the others.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.websocket.XCWebSocketHandler;

public class WEBSOCKET implements Module {
	
	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCWebSocketHandler.getInstance().callHostFunc(activity, funcname, params, callBack);
	}
}
