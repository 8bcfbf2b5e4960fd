/*
 * Starts a background task that sends this instance's license identity as a UDP broadcast every 60
 * seconds. start() records the start time and builds the sender over the broadcast addresses found
 * once at start-up. BroadcastSender reads subscriptionManager and startTime from this object, and
 * PeerDiscovery reads the start time through getStartTime() to decide which of two instances
 * started first. stop() cancels the scheduler.
 */
package com.telsaria.studio.ui.discovery;

import com.telsaria.studio.backend.license.SubscriptionManager;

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

public class BroadcastManager {

    private static final Logger LOG = LoggerFactory.getLogger(BroadcastManager.class);

    private static final int PORT = 8732;

    private static final String SEPARATOR = "^";

    /**
     * Delay between broadcasts; the first one goes out at once.
     */
    private static final int INTERVAL_SECONDS = 60;

    SubscriptionManager subscriptionManager;

    /**
     * Startup time in milliseconds; it is sent in each broadcast and compared with peers' times.
     * It stays null until start() runs.
     */
    Date startTime;

    private ScheduledExecutorService scheduler;

    public BroadcastManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }

    @PostConstruct
    public void start() {
        // Set before scheduling because the first send runs with no delay and reads this field.
        startTime = new Date();
        scheduleBroadcasts();
    }

    @PreDestroy
    public void stop() {
        // The scheduler is null if start() never ran, so stop() is a no-op then.
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    private void scheduleBroadcasts() {
        // Addresses are gathered only once, so an interface that comes up later gets no broadcasts
        // until the next start.
        Set<InetAddress> addresses = collectBroadcastAddresses();
        BroadcastSender sender = new BroadcastSender(this, addresses);
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(sender, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private Set<InetAddress> collectBroadcastAddresses() {
        Set<InetAddress> addresses = new HashSet<>();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                if (ni == null) continue;
                // Loopback and down interfaces are skipped. getBroadcast() returns null for IPv6
                // and for interfaces without a broadcast address, so those add nothing.
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                    InetAddress address = interfaceAddress.getBroadcast();
                    if (address != null) {
                        addresses.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            // On failure the addresses collected so far are kept, possibly none; the sender then
            // sends nothing on each tick.
            logError(e);
        }
        return addresses;
    }

    final void logError(Exception e) {
        // Errors are logged only when the debug system property is exactly "on"; otherwise they
        // are dropped.
        if ("on".equals(System.getProperty(SubscriptionManager.DEBUG_PROPERTY))) {
            LOG.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public Date getStartTime() {
        return startTime;
    }
}
