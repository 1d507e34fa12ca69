/*
 * Forwards each call, with its activity, function name, params and callback ID, to the
 * XCKeyStoreServiceHandler instance that ModuleHandler.init initialises.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.keystore.XCKeyStoreServiceHandler;

public class KEYSTORESERVICE implements Module {
	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCKeyStoreServiceHandler.getInstance().callHostFunc(activity, funcname,
				params, callBack);
	}
}
