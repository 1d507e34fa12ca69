/*
 * Entry point every module implements, taking function name, params and callback ID.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

public interface Module {
	public void callHostFunc(Activity activity, String funcname, String params,
			int callBack) throws Exception;

}
