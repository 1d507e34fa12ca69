/*
 * Routes each call to one of two handlers by app market: the Kindle handler when OS.market is
 * Amazon, otherwise XCInAppPurchaseHandler.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.inapppurchase.XCInAppPurchaseHandler;
import com.zallelix.xcahost.module.inapppurchase.kindle.XCKindleInAppPurchaseHandler;
import com.zallelix.xcahost.os.OS;

public class INAPPPURCHASE implements Module {

	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		// This is the same test ModuleHandler.init uses to choose which of the two handlers to
		// initialise.
		if (OS.market == OS.AppMarket.Amazon) {
			XCKindleInAppPurchaseHandler.getInstance().callHostFunc(activity,
					funcname, params, callBack);
		} else {
			XCInAppPurchaseHandler.getInstance().callHostFunc(activity,
					funcname, params, callBack);
		}
	}

}
