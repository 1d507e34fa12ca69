/*
 * Relays each call unchanged to XCUDPSocketHandler.getInstance(); that handler is the first whose
 * init ModuleHandler.init calls.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.udpsocket.XCUDPSocketHandler;

public class UDPSOCKET implements Module {
	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCUDPSocketHandler.getInstance().callHostFunc(activity, funcname,
				params, callBack);
	}
}
