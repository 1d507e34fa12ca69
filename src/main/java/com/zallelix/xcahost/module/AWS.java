/*
 * Passes each call, unchanged, to the shared XCAWSHandler from getInstance, which throws until
 * ModuleHandler.init has created it.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.aws.XCAWSHandler;

public class AWS implements Module {
	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		XCAWSHandler.getInstance().callHostFunc(activity, funcname, params,
				callBack);
	}
}
