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

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class MdnsTest extends BridgeTestBase {

    @Test
    public void searchFindsServiceThenStops() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(loopback);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        JmDNS peer = JmDNS.create(loopback);
        try {
            peer.registerService(ServiceInfo.create("_xctest._tcp.local.", "XC Peer", 4321, "test"));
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
    public void searchWithoutServiceAnswersError() throws Exception {
        assertEquals("service is null", callJson("MDNS", "search", "{}").getString("error"));
    }
}
