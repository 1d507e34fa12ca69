/*
 * Forwards each call to XCPushServiceHandler.getInstance(); ModuleHandler.init initialises that
 * handler only when APP is "general" or "aio_remote_neo".
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.pushservice.XCPushServiceHandler;

public class PUSHSERVICE implements Module {
	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCPushServiceHandler.getInstance().callHostFunc(activity, funcname,
				params, callBack);
	}
}
