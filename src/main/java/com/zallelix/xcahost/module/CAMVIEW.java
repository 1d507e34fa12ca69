/*
 * Hands each call unchanged to the XCWebCamViewHandler instance from getInstance;
 * ModuleHandler.init is where that handler's init receives the shared callback.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.webcamview.XCWebCamViewHandler;

public class CAMVIEW implements Module {

	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCWebCamViewHandler.getInstance().callHostFunc(activity, funcname,
				params, callBack);
	}

}
