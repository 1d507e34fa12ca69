/*
 * Exercises the MDNS module against a real JmDNS peer on the loopback address, which the shadow
 * Wi-Fi manager reports as the device's address. A search for a service type answers with the
 * found service's name, an IP list and the port as a string, and stop answers "success", even
 * straight after a search. A second search for the same type takes over, so only its callback gets
 * the result and the first gets nothing. A search without a service answers an error.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class MdnsTest extends BridgeTestBase {

    @Test
    public void searchFindsServiceThenStops() throws Exception {
        InetAddress loopback = useLoopbackWifi();
        // The peer publishes on the same loopback address the module is shown through Wi-Fi, so
        // its service can be found there.
        JmDNS peer = JmDNS.create(loopback);
        try {
            // The peer registers the full "_xctest._tcp.local." type, while the search names only
            // "_xctest._tcp".
            peer.registerService(ServiceInfo.create("_xctest._tcp.local.", "XC Peer", 4321, "test"));
            // Discovery runs over multicast and can be slow, hence the 30-second wait for the
            // reply.
            JSONObject found = new JSONObject(reply(send("MDNS", "search", "{\"service\":\"_xctest._tcp\"}"), 30000));
            assertEquals("XC Peer", found.getString("name"));
            assertEquals("127.0.0.1", found.getJSONArray("ip").getString(0));
            assertEquals("4321", found.getString("port"));
            assertEquals("success", callJson("MDNS", "stop", "{\"service\":\"_xctest._tcp\"}").getString("data"));
        } finally {
            peer.close();
        }
    }

    @Test
    public void stopRightAfterSearchAnswersSuccess() throws Exception {
        useLoopbackWifi();
        send("MDNS", "search", "{\"service\":\"_xcnone._tcp\"}");
        assertEquals("success", callJson("MDNS", "stop", "{\"service\":\"_xcnone._tcp\"}").getString("data"));
    }

    @Test
    public void secondSearchForATypeStopsTheFirst() throws Exception {
        InetAddress loopback = useLoopbackWifi();
        JmDNS peer = JmDNS.create(loopback);
        try {
            peer.registerService(ServiceInfo.create("_xctest._tcp.local.", "XC Peer", 4321, "test"));
            int first = send("MDNS", "search", "{\"service\":\"_xctest._tcp\"}");
            int second = send("MDNS", "search", "{\"service\":\"_xctest._tcp\"}");
            assertEquals("XC Peer", new JSONObject(reply(second, 30000)).getString("name"));
            // The pause gives the first search time to answer had it kept running, so an empty
            // reply list shows it was stopped.
            Thread.sleep(2000);
            assertEquals(List.of(), replies(first));
            assertEquals("success", callJson("MDNS", "stop", "{\"service\":\"_xctest._tcp\"}").getString("data"));
        } finally {
            peer.close();
        }
    }

    @Test
    public void searchWithoutServiceAnswersError() throws Exception {
        assertEquals("service is null", callJson("MDNS", "search", "{}").getString("error"));
    }

    private InetAddress useLoopbackWifi() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(loopback);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return loopback;
    }
}
