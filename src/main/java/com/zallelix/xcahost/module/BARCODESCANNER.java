/*
 * Forwards every host call, with its activity, function name, params and callback ID, to
 * XCBarcodeScannerHandler's shared instance, whose init ModuleHandler.init calls.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;

public class BARCODESCANNER implements Module {
	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCBarcodeScannerHandler.getInstance().callHostFunc(activity, funcname,
				params, callBack);
	}

}
