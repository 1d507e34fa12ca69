/*
 * Checks how the PUSHSERVICE getDeviceToken call gets its token. Before any token arrives it
 * answers "token not ready". A token passed to PushMessagingService.onNewToken is answered
 * afterwards and still after a new activity starts, even when it came before any push handler
 * existed. On a device whose manufacturer is Amazon, the call waits until ADMMessageHandler
 * reports a registration id or an error and answers with that.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;

import com.zallelix.xcahost.module.pushservice.XCPushServiceHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

public class PushServiceTest extends BridgeTestBase {

    @Test
    public void firebaseTokenReachesGetDeviceTokenAndOutlivesActivity() throws Exception {
        assertEquals("token not ready", callJson("PUSHSERVICE", "getDeviceToken", "{}").getString("error"));
        Robolectric.setupService(PushMessagingService.class).onNewToken("fcm-1");
        assertEquals("fcm-1", callJson("PUSHSERVICE", "getDeviceToken", "{}").getString("token"));
        // Starting another activity must not lose the token already received.
        startActivity();
        assertEquals("fcm-1", callJson("PUSHSERVICE", "getDeviceToken", "{}").getString("token"));
    }

    @Test
    public void firebaseTokenBeforeAnyActivityIsAnsweredOnceOneRuns() throws Exception {
        // a process started only for the messaging service has no push handler yet
        ReflectionHelpers.setStaticField(XCPushServiceHandler.class, "instance", null);
        Robolectric.setupService(PushMessagingService.class).onNewToken("fcm-early");
        startActivity();
        assertEquals("fcm-early", callJson("PUSHSERVICE", "getDeviceToken", "{}").getString("token"));
    }

    @Test
    public void amazonDeviceWaitsForAdmRegistrationOrError() throws Exception {
        // With the manufacturer set to Amazon, the call does not answer at once; each pending call
        // is answered by the next registration callback.
        ShadowBuild.setManufacturer("Amazon");
        ADMMessageHandler adm = Robolectric.setupService(ADMMessageHandler.class);
        int id = send("PUSHSERVICE", "getDeviceToken", "{}");
        adm.onRegistered("amzn1.adm-registration.v3.x");
        // The reply is compared as an exact JSON string holding only the token.
        assertEquals("{\"token\":\"amzn1.adm-registration.v3.x\"}", reply(id, 5000));
        id = send("PUSHSERVICE", "getDeviceToken", "{}");
        adm.onRegistrationError("SERVICE_NOT_AVAILABLE");
        // A registration error is passed through as the error text.
        assertEquals("{\"error\":\"SERVICE_NOT_AVAILABLE\"}", reply(id, 5000));
    }
}
