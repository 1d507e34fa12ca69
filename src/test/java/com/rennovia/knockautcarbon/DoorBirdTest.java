/*
 * Calls the DOORBIRD module's decryptUdpMessage through the bridge. With the matching password, a
 * fixed hex message yields the intercom id, event and timestamp fields. A password differing in
 * one character, and the same message cut short, each produce an error reply.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class DoorBirdTest extends BridgeTestBase {
    private static final String DATA = "deadbeef00000004000020000f1e2d3c4b5a69788796a5b4c3d2e1f0a1b2c3d4e5f60718"
            + "a5657402d5a9779fd706571062a1464480c6c6386ecf491bb4abecbb5deef4c54738";

    /**
     * Building params with JSONObject quotes and escapes both values.
     */
    private JSONObject decrypt(String password, String data) throws Exception {
        return callJson("DOORBIRD", "decryptUdpMessage", new JSONObject().put("password", password).put("data", data).toString());
    }

    @Test
    public void decryptsLibsodiumVector() throws Exception {
        JSONObject reply = decrypt("QPmBC", DATA);
        assertEquals("abcdef", reply.getString("intercom_id"));
        assertEquals("1", reply.getString("event"));
        assertEquals(1765000000L, reply.getLong("timestamp"));
    }

    @Test
    public void wrongPasswordAndShortDataAnswerErrors() throws Exception {
        assertEquals("chacha20 failed", decrypt("QPmBD", DATA).getString("error"));
        assertEquals("invalid params", decrypt("QPmBC", DATA.substring(0, 71)).getString("error"));
    }
}
