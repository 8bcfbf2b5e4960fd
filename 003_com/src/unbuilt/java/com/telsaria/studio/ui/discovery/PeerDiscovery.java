/*
 * Listens on UDP port 8732 for broadcasts from other instances and hands them to a
 * DatagramReceiver running on an executor thread. The socket, the BroadcastManager start time and
 * the set of registered Apps are shared with that receiver, which fans found peers out to each
 * App's event engine. Listening starts only if a license key exists and the port can be bound.
 * stop() ends it by closing the socket.
 */
package com.telsaria.studio.ui.discovery;

import com.google.common.hash.Hashing;
import com.telsaria.studio.backend.license.SubscriptionManager;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.ui.app.App;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeerDiscovery {

    private static final Logger LOG = LoggerFactory.getLogger(PeerDiscovery.class);

    /**
     * Same port the sender uses for its packets.
     */
    private static final int PORT = 8732;

    private SubscriptionManager subscriptionManager;

    BroadcastManager broadcastManager;

    private ExecutorService executor;

    DatagramSocket socket;

    /**
     * Apps whose event engines receive PeerAddress events; filled via addApp and removeApp.
     */
    Set<App> apps = new HashSet<>();

    public PeerDiscovery(SubscriptionManager subscriptionManager, BroadcastManager broadcastManager) {
        this.subscriptionManager = subscriptionManager;
        this.broadcastManager = broadcastManager;
    }

    @PostConstruct
    public void start() {
        startListening();
    }

    @PreDestroy
    public void stop() {
        // The socket stays null when no key existed or binding failed.
        if (socket != null) {
            socket.close();
        }
    }

    private void startListening() {
        String userName = subscriptionManager.getUserName();
        String key = subscriptionManager.getLicenseKey();
        // Without a license key neither the socket nor the receiver thread is created.
        if (key == null) {
            return;
        }
        try {
            // Binding throws SocketException if the port is already in use, for example by another
            // instance on the same machine.
            socket = new DatagramSocket(PORT);
            String keyDigest = Hashing.sha256().hashString(key, StandardCharsets.UTF_8).toString();
            // The user name becomes the receiver's own id and the key digest its expected name,
            // matching the second and first parts of each broadcast message.
            DatagramReceiver receiver = new DatagramReceiver(this, userName, keyDigest);
            executor = ExecutorFactory.createExecutor("UdpBroadcastReceiverService");
            executor.submit(receiver);
        } catch (SocketException e) {
            // listening stays off if the socket cannot be opened
        }
    }

    void logError(Exception e) {
        // Logs the stack trace only when the debug property equals "on".
        if ("on".equals(System.getProperty(SubscriptionManager.DEBUG_PROPERTY))) {
            LOG.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public void addApp(App app) {
        apps.add(app);
    }

    public void removeApp(App app) {
        apps.remove(app);
    }
}
