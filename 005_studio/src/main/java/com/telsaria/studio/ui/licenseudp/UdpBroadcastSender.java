/*
 * Broadcasts this instance's subscription ID, location ID and start time over UDP so that peers
 * running UdpBroadcastReceiver on the same port can detect a shared subscription. init records the
 * start time and collects the broadcast addresses once. It then schedules a send to each address
 * at once and every 60 seconds on one scheduler thread, which preDestroy stops. getAppStartTime
 * exposes the same start time that is sent, and the receiver compares incoming values against it.
 */
package com.telsaria.studio.ui.licenseudp;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.license.SubscriptionManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpBroadcastSender {
    private static final Logger log = LoggerFactory.getLogger(UdpBroadcastSender.class);

    private static final int PORT = 8732;
    private static final String SEPARATOR = "^";
    private static final int BROADCAST_INTERVAL_SEC = 60;

    private SubscriptionManager subscriptionManager;
    /**
     * Set once in init, before the schedule starts; its millisecond value is the third payload
     * field and the receiver's comparison point, so it stays fixed for the instance's life.
     */
    private Date appStartTime;
    private ScheduledExecutorService senderExecutorService;

    public UdpBroadcastSender(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    @PostConstruct
    public void init() {
        appStartTime = new Date();
        initSender();
    }

    @PreDestroy
    public void preDestroy() {
        if (senderExecutorService != null) {
            senderExecutorService.shutdownNow();
        }
    }

    private void initSender() {
        final Set<InetAddress> broadcastAddresses = getBroadcastAddresses();

        Runnable command = new Runnable() {
            @Override
            public void run() {
                String sid = subscriptionManager.getSubscriptionID();

                // Returning skips only this tick; the schedule keeps running and sends once a
                // subscription ID appears.
                if (sid == null) {
                    return;
                }

                String lid = subscriptionManager.getLocationId();

                // The payload reads sid^lid^millis, encoded with the platform default charset; the
                // receiver splits on the same caret.
                byte[] data = Joiner.on(SEPARATOR).join(sid, lid, appStartTime.getTime()).getBytes();

                for (InetAddress address : broadcastAddresses) {
                    DatagramSocket socket = null;
                    try {
                        // Each address gets a fresh socket, closed in finally, so one failed send
                        // does not stop the sends to the other addresses.
                        socket = new DatagramSocket();
                        socket.setBroadcast(true);
                        DatagramPacket datagramPacket = new DatagramPacket(data, data.length, address, PORT);
                        socket.send(datagramPacket);
                    } catch (IOException e) {
                        logError(e);
                    } finally {
                        if (socket != null)
                            socket.close();
                    }
                }
            }
        };

        senderExecutorService = Executors.newSingleThreadScheduledExecutor();
        senderExecutorService.scheduleAtFixedRate(command, 0, BROADCAST_INTERVAL_SEC, TimeUnit.SECONDS);
    }

    /**
     * Collects broadcast addresses of interfaces that are up and not loopback; IPv6 addresses have
     * no broadcast address and are left out, and the set merges duplicates. On SocketException it
     * returns whatever was collected so far, possibly nothing, and then no packets are sent.
     */
    private Set<InetAddress> getBroadcastAddresses() {
        Set<InetAddress> addresses = new HashSet<>();
        try {
            Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();

            while (list.hasMoreElements()) {
                NetworkInterface iface = list.nextElement();
                if (iface == null) continue;

                if (iface.isLoopback() || !iface.isUp())
                    continue;

                for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                    InetAddress broadcast = address.getBroadcast();
                    if (broadcast != null) {
                        addresses.add(broadcast);
                    }
                }
            }
        } catch (SocketException e) {
            logError(e);
        }

        return addresses;
    }

    private void logError(Exception e) {
        // Stack traces are logged only when the subscription log system property is exactly "on";
        // otherwise failures pass silently.
        if ("on".equals(System.getProperty(SubscriptionManager.STUDIO_SUBS_LOG))) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public Date getAppStartTime() {
        return appStartTime;
    }
}
