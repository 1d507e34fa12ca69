/*
 * Forwards calls to SystemHandler's shared instance; a NoSuchMethodException from it is logged
 * with the function name and swallowed, while other exceptions propagate.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.system.SystemHandler;

public class SYSTEM implements Module {
	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception {
		try {
			SystemHandler.getInstance().callHostFunc(activity, funcname,
					params, callBack);
		} catch (NoSuchMethodException e) {
			Log.e("XCAHost", "No such function: " + funcname);
		}

	}
}
