/*
 * Passes every call, with its activity, function name, params and callback ID, to the
 * XCTcpSocketHandler instance ModuleHandler.init initialises.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.tcpsocket.XCTcpSocketHandler;

public class TCPSOCKET implements Module {
	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCTcpSocketHandler.getInstance().callHostFunc(activity, funcname,
				params, callBack);
	}
}
