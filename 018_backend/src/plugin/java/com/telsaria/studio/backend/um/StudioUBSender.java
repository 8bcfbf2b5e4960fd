/*
 * Broadcasts a UDP datagram "host^user^startMillis" to each broadcast address of the machine's up,
 * non-loopback interfaces, once at start and then every minute. Receivers on the same network
 * compare it with their own identity. The start date is fixed when this component is built and is
 * also read by StudioUBReceiver to decide which instance is older. Broadcasting starts on project
 * import when the environment variable is "true". It stops when project close shuts the scheduled
 * executor down.
 */
package com.telsaria.studio.backend.um;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.events.CubaProjectListener;
import com.telsaria.studio.backend.sm.StudioManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.MessageBus;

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

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioUBSender implements CubaProjectListener {

    private static final Logger logger = LoggerFactory.getLogger(StudioUBSender.class);

    private static final int PORT = 8732;
    private static final String SEPARATOR = "^";
    /**
     * Period of the fixed-rate schedule; the first send has no delay.
     */
    private static final int INTERVAL_SECONDS = 60;

    private StudioManager studioManager;
    /**
     * Set once in the constructor, so it marks component creation rather than project import.
     */
    private Date startDate;

    private ScheduledExecutorService executor;


    public StudioUBSender(StudioManager studioManager, MessageBus messageBus) {
        this.studioManager = studioManager;
        this.startDate = new Date();

        messageBus.connect().subscribe(TOPIC, this);
    }

    public static StudioUBSender getInstance() {
        return ApplicationManager.getApplication().getComponent(StudioUBSender.class);
    }

    @Override
    public void cubaProjectImported() {
        if (Boolean.valueOf(System.getenv("STUDIO_CONCURRENT_USAGE_TRACKING"))) {
            startBroadcasting();
        }
    }

    @Override
    public void cubaProjectClosed() {
        if (executor != null) {
            // shutdownNow cancels the periodic task; a later import builds a new executor.
            executor.shutdownNow();
        }
    }

    public void startBroadcasting() {
        // Collected once per start, so interfaces that come up later are not reached until the
        // next import.
        Set<InetAddress> broadcastAddresses = collectBroadcastAddresses();

        Runnable sender = () -> {
            String currentHost = studioManager.getHostName();
            // Skips only this run; the schedule keeps going and checks again a minute later.
            if (currentHost == null)
                return;

            // Example: host "h1", user "u1" and start 5000 join to the bytes of "h1^u1^5000".
            String currentUser = studioManager.getUserName();

            // Message format: host^user^startTimeMillis
            byte[] broadcastMessage = Joiner.on(SEPARATOR)
                    .join(currentHost,
                            currentUser,
                            startDate.getTime())
                    .getBytes();

            for (InetAddress broadcastAddress : broadcastAddresses) {
                DatagramSocket socket = null;
                try {
                    // A new unbound socket for each address, with broadcast enabled so sends to
                    // broadcast addresses are allowed.
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);

                    DatagramPacket packet = new DatagramPacket(broadcastMessage, broadcastMessage.length,
                            broadcastAddress, PORT);
                    socket.send(packet);
                } catch (IOException e) {
                    logError(e);
                } finally {
                    // Closed after every send, including failed ones, so no socket outlives one
                    // address.
                    if (socket != null)
                        socket.close();
                }
            }
        };

        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(sender, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private Set<InetAddress> collectBroadcastAddresses() {
        Set<InetAddress> broadcastAddresses = new HashSet<>();

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // Loopback and down interfaces have no network to broadcast to.
                if (iface == null || iface.isLoopback() || !iface.isUp())
                    continue;

                for (InterfaceAddress interfaceAddress : iface.getInterfaceAddresses()) {
                    // Null for addresses without a broadcast address, such as IPv6 ones, which are
                    // skipped.
                    InetAddress broadcastAddress = interfaceAddress.getBroadcast();
                    if (broadcastAddress != null) {
                        // The set removes duplicates when several interfaces share one broadcast
                        // address.
                        broadcastAddresses.add(broadcastAddress);
                    }
                }
            }
        } catch (SocketException e) {
            // Returns whatever was gathered before the failure; if the set is empty, each run
            // sends nothing.
            logError(e);
        }

        return broadcastAddresses;
    }

    private void logError(Exception e) {
        // Same debug-only logging as the receiver; errors are otherwise dropped.
        if ("on".equals(System.getProperty(StudioManager.DEBUG_PROPERTY))) {
            logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * The receiver compares peers' start times against this to find the older instance.
     */
    public Date getStartDate() {
        return startDate;
    }
}
