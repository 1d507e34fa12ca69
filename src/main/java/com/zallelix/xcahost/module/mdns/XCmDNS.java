/*
 * Runs one mDNS browse for a single service type on a background executor and reports each
 * resolved service to its XCmDNSHandler as JSON. run builds the Wi-Fi IPv4 address, creates a
 * JmDNS instance bound to it and registers this object as listener for the type under the .local.
 * domain. stop and the creation step in run share the instance lock and the stopped flag, so a
 * stop before or during startup either prevents the JmDNS instance or closes it. Startup errors go
 * to the handler's error path; errors while resolving are only printed.
 */
package com.zallelix.xcahost.module.mdns;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.json.JSONArray;
import org.json.JSONObject;

class XCmDNS implements Runnable, ServiceListener{

    private String serviceType = null;
    /**
     * Id that receives found services and startup errors; stopCallback separately receives the
     * stop answer and stays 0 unless it is set.
     */
    private int callback = -1;
    private int stopCallback;
    private XCmDNSHandler handler = null;
    private JmDNS jmdns = null;
    private Context context = null;
    private boolean stopped = false;

    XCmDNS(String service, int callback, XCmDNSHandler handler) {
        this.serviceType = service;
        this.callback = callback;
        this.handler = handler;
    }

    int getCallback() {
        return callback;
    }

    int getStopCallback() {
        return stopCallback;
    }

    void setStopCallback(int callback) {
        this.stopCallback = callback;
    }

    String getServiceType() {
        return serviceType;
    }

    /**
     * context is stored before the executor is given this object, because run reads it on another
     * thread.
     */
    void start(Context context, ExecutorService executor) {
        this.context = context;
        executor.execute(this);
    }

    /**
     * Waits for a run creating jmdns, closes jmdns if one was created, and then tells the handler,
     * which answers the stop callback; a run not yet started then creates none.
     */
    synchronized void stop() {
        stopped = true;
        if (jmdns != null) {
            // The type is extended with the local domain, for example "_http._tcp" becomes
            // "_http._tcp.local.", matching the string used at registration.
            jmdns.removeServiceListener(serviceType + ".local.", this);
            try{
                jmdns.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The handler is told even when no JmDNS instance was ever created, so the stop is always
        // answered.
        handler.mDNSStop(this);

    }

    @Override
    public void serviceAdded(ServiceEvent event) {
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        try {
            ServiceInfo info = event.getInfo();
            // Services without an address are not reported.
            if (info == null) return;
            String[] ips = info.getHostAddresses();
            if (ips == null || ips.length == 0) return;
            JSONObject json = new JSONObject();
            json.put("target", info.getServer());
            // For example, the name "printer" with the type "_ipp._tcp.local." gives
            // "printer._ipp._tcp.local.".
            json.put("domain", event.getName() + "." + event.getType());
            json.put("name", event.getName());
            JSONArray ipArr = new JSONArray();
            for (String ip : ips) {
                ipArr.put(ip);
            }
            json.put("ip", ipArr);
            // The port is sent as a string; TXT properties below are sent as strings keyed by
            // property name.
            json.put("port", String.valueOf(info.getPort()));
            JSONObject props = new JSONObject();
            Enumeration<String> names = info.getPropertyNames();
            while(names.hasMoreElements()) {
                String n = names.nextElement();
                props.put(n, info.getPropertyString(n));
            }
            json.put("info", props);
            handler.mDNSFind(this, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            int intaddr = info.getIpAddress();
            byte[] byteaddr = new byte[]{
                    (byte) (intaddr & 0xff),
                    (byte) (intaddr >> 8 & 0xff),
                    (byte) (intaddr >> 16 & 0xff),
                    (byte) (intaddr >> 24 & 0xff)
            };
            InetAddress addr = InetAddress.getByAddress(byteaddr);
            synchronized (this) {
                // Checked under the same lock as stop, so a stop that has already run means no
                // instance is created.
                if (stopped) return;
                jmdns = JmDNS.create(addr);
                jmdns.addServiceListener(serviceType + ".local.", this);
            }
        } catch (Exception e) {
            // Startup failures, such as a missing Wi-Fi address or a JmDNS creation error, are
            // reported to the search's callback id.
            handler.mDNSError(this, e);
        }
    }
}
