/*
 * Handlers report results through this, as one or two strings per callback ID.
 */
package com.zallelix.xcahost.module;

public interface ModuleCallback {
	public void callJsFunc(int callbackid, String param);

	public void callJsFunc(int callbackid, String param, String param2);
}
