package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.httprequest.XCHTTPRequestHandler;

/**
 * Forwards every call to the shared XCHTTPRequestHandler, which ModuleHandler.init must create
 * first.
 */
public class HTTPREQUEST implements Module {

	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCHTTPRequestHandler.getInstance().callHostFunc(activity, funcname,
				params, callBack);

	}

}
