/*
 * Relays every call, arguments untouched, to XCDoorBirdHandler.getInstance(); ModuleHandler.init
 * calls XCDoorBirdHandler.init last, passing the shared callback.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.doorbird.XCDoorBirdHandler;

public class DOORBIRD implements Module{
    @Override
    public void callHostFunc(Activity activity, String funcname, String params, int callBack) throws Exception {
        XCDoorBirdHandler.getInstance().callHostFunc(activity, funcname, params, callBack);
    }
}
