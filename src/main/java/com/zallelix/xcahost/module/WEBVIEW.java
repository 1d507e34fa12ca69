/*
 * Hands each call unchanged to XCWebViewHandler.getInstance(), a handler ModuleHandler.init
 * initialises with the shared callback.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.webview.XCWebViewHandler;

public class WEBVIEW implements Module {

	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCWebViewHandler.getInstance()
				.callHostFunc(activity, funcname, params, callBack);

	}

}
