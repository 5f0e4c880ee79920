/*
 * Stand-in for tinydnssd's DiscoverResolver (not served by any registry). It hands the work on to
 * jmdns: start() browses for the DNS-SD service type on the local network in the background and,
 * each time a service resolves, reports every service known so far, keyed by its full name, with
 * its SRV (name, host, port) and TXT dictionary; stop() ends the browsing.
 */
package com.youview.tinydnssd;

import android.content.Context;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DiscoverResolver {

    public interface Listener {
        void onServicesChanged(Map<String, MDNSDiscover.Result> services);
    }

    private final String serviceType;
    private final Listener listener;
    private final Map<String, MDNSDiscover.Result> services = new LinkedHashMap<>();
    private JmDNS jmdns;
    private boolean stopped;

    /** serviceType as NSD writes it, e.g. "_csrmeshgw._tcp."; jmdns adds the "local." domain. */
    public DiscoverResolver(Context context, String serviceType, Listener listener) {
        this.serviceType = serviceType.endsWith(".") ? serviceType + "local." : serviceType + ".local.";
        this.listener = listener;
    }

    public void start() {
        new Thread(() -> {
            try {
                JmDNS jmdns = JmDNS.create();
                synchronized (this) {
                    if (stopped) {
                        jmdns.close();
                        return;
                    }
                    this.jmdns = jmdns;
                }
                jmdns.addServiceListener(serviceType, new ServiceListener() {
                    @Override
                    public void serviceAdded(ServiceEvent event) {
                        jmdns.requestServiceInfo(event.getType(), event.getName());
                    }

                    @Override
                    public void serviceRemoved(ServiceEvent event) {
                    }

                    @Override
                    public void serviceResolved(ServiceEvent event) {
                        onResolved(event.getInfo());
                    }
                });
            } catch (IOException e) {
                // no network: nothing to browse
            }
        }, "DiscoverResolver").start();
    }

    public synchronized void stop() {
        stopped = true;
        if (jmdns != null) {
            try {
                jmdns.close();
            } catch (IOException e) {
                // already closed
            }
            jmdns = null;
        }
    }

    private void onResolved(ServiceInfo info) {
        MDNSDiscover.Result result = new MDNSDiscover.Result();
        result.srv.fqdn = info.getQualifiedName();
        result.srv.target = info.getServer();
        result.srv.port = info.getPort();
        for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            result.txt.dict.put(name, info.getPropertyString(name));
        }
        Map<String, MDNSDiscover.Result> snapshot;
        synchronized (services) {
            services.put(result.srv.fqdn, result);
            snapshot = new LinkedHashMap<>(services);
        }
        listener.onServicesChanged(snapshot);
    }
}
