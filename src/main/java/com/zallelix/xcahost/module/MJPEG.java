/*
 * Hands every call, arguments unchanged, to XCMjpegHandler.getInstance(), the handler
 * ModuleHandler.init initialises with the callback.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.mjpeg.XCMjpegHandler;

public class MJPEG implements Module {

	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCMjpegHandler.getInstance().callHostFunc(activity, funcname, params,
				callBack);
	}

}
