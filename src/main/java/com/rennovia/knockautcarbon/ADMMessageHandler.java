package com.rennovia.knockautcarbon;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.zallelix.xcahost.module.pushservice.XCPushServiceHandler;

/**
 * Receives the Amazon Device Messaging registration results and hands them to the push handler,
 * which answers the getDeviceToken calls waiting for them.
 */
public class ADMMessageHandler extends ADMMessageHandlerBase {

    public ADMMessageHandler() {
        super(ADMMessageHandler.class.getName());
    }

    @Override
    protected void onRegistered(String registrationId) {
        XCPushServiceHandler.getInstance().onADMRegistered(registrationId);
    }

    @Override
    protected void onRegistrationError(String errorId) {
        XCPushServiceHandler.getInstance().onADMRegistrationError(errorId);
    }

    @Override
    protected void onUnregistered(String registrationId) {
        XCPushServiceHandler.getInstance().onADMUnregistered(registrationId);
    }
}
