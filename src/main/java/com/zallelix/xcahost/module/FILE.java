/*
 * Passes each call straight to XCFileHandler's shared instance, the handler ModuleHandler.init
 * initialises with the callback it is given.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.file.XCFileHandler;

public class FILE implements Module {
	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCFileHandler.getInstance().callHostFunc(activity, funcname, params,
				callBack);
	}
}
