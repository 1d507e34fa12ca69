package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

public class PushServiceTest extends BridgeTestBase {

    @Test
    public void firebaseTokenReachesGetDeviceTokenAndOutlivesActivity() throws Exception {
        assertEquals("token not ready", callJson("PUSHSERVICE", "getDeviceToken", "{}").getString("error"));
        Robolectric.setupService(PushMessagingService.class).onNewToken("fcm-1");
        assertEquals("fcm-1", callJson("PUSHSERVICE", "getDeviceToken", "{}").getString("token"));
        startActivity();
        assertEquals("fcm-1", callJson("PUSHSERVICE", "getDeviceToken", "{}").getString("token"));
    }

    @Test
    public void amazonDeviceWaitsForAdmRegistrationOrError() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        ADMMessageHandler adm = Robolectric.setupService(ADMMessageHandler.class);
        int id = send("PUSHSERVICE", "getDeviceToken", "{}");
        adm.onRegistered("amzn1.adm-registration.v3.x");
        assertEquals("{\"token\":\"amzn1.adm-registration.v3.x\"}", reply(id, 5000));
        id = send("PUSHSERVICE", "getDeviceToken", "{}");
        adm.onRegistrationError("SERVICE_NOT_AVAILABLE");
        assertEquals("{\"error\":\"SERVICE_NOT_AVAILABLE\"}", reply(id, 5000));
    }
}
