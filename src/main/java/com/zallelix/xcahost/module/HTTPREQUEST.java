package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.httprequest.XCHTTPRequsetHandler;

/**
 * Forwards every call to the shared XCHTTPRequsetHandler, which ModuleHandler.init must create
 * first.
 */
public class HTTPREQUEST implements Module {

	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCHTTPRequsetHandler.getInstance().callHostFunc(activity, funcname,
				params, callBack);

	}

}
