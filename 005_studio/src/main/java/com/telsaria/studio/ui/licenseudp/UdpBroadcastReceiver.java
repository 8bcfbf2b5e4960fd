/*
 * Listens for UDP datagrams holding a subscription ID, a location ID and a start time in
 * milliseconds, joined by carets, as sent by UdpBroadcastSender, and turns a matching one into a
 * ConcurrentLicenseUsageEvent. init binds the socket and starts one background thread that loops
 * on receive. preDestroy closes the socket, which ends that loop. Each event goes to the
 * EventEngine of every App added through registerApp, and the sender's start time is read again
 * for each packet.
 */
package com.telsaria.studio.ui.licenseudp;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.license.SubscriptionManager;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.licenseudpcommon.ConcurrentLicenseUsageEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpBroadcastReceiver {
    private static final Logger log = LoggerFactory.getLogger(UdpBroadcastReceiver.class);

    private static final int PORT = 8732;

    private SubscriptionManager subscriptionManager;
    private UdpBroadcastSender udpBroadcastSender;
    private ExecutorService receiverExecutorService;
    private DatagramSocket receiveSocket;

    /**
     * Apps to notify; as a HashSet, registering the same App twice keeps one entry, so each
     * matching packet posts one event per App.
     */
    private Set<App> appList = new HashSet<>();

    public UdpBroadcastReceiver(SubscriptionManager subscriptionManager, UdpBroadcastSender udpBroadcastSender) {
        this.subscriptionManager = subscriptionManager;
        this.udpBroadcastSender = udpBroadcastSender;
    }

    @PostConstruct
    public void init() {
        initReceiver();
    }

    @PreDestroy
    public void preDestroy() {
        if (receiveSocket != null) {
            receiveSocket.close();
        }
    }

    private void initReceiver() {
        final String currentLID = subscriptionManager.getLocationId();
        final String currentSID = subscriptionManager.getSubscriptionID();

        // Without a subscription ID no socket is bound and no thread is started, so this instance
        // never reports peers.
        if (currentSID == null) {
            return;
        }

        try {
            receiveSocket = new DatagramSocket(PORT);

            Runnable command = new Runnable() {
                @Override
                public void run() {
                    // Closing the socket in preDestroy makes the blocked receive throw; the error
                    // is logged and this test then ends the thread.
                    while (!receiveSocket.isClosed()) {
                        try {
                            byte[] bytes = new byte[512];
                            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                            receiveSocket.receive(packet);

                            // Only the received length is decoded, using the platform default
                            // charset; a datagram longer than 512 bytes is cut off.
                            String data = new String(Arrays.copyOfRange(bytes, 0, packet.getLength()));

                            // The caret is escaped because split takes a regex, where a bare caret
                            // is an anchor.
                            String[] split = data.split("\\^");
                            if (split.length != 3) {
                                continue;
                            }

                            String sid = split[0];
                            String lid = split[1];
                            // A non-numeric third field throws NumberFormatException, which the
                            // catch below logs before the loop skips the packet.
                            long ts = new Long(split[2]);

                            // Same subscription, other location, earlier start: an instance
                            // started at 2000 ms reports a peer that started at 1000, while that
                            // peer sees 2000 < 1000 as false and stays silent.
                            if (!currentLID.equals(lid) && currentSID.equals(sid) &&
                                    ts < udpBroadcastSender.getAppStartTime().getTime()) {

                                InetAddress address = packet.getAddress();
                                for (App app : appList) {
                                    EventEngine eventEngine = app.getBeanOrNull(EventEngine.class);
                                    if (eventEngine != null) {
                                        eventEngine.post(new ConcurrentLicenseUsageEvent(address.getHostName(), address.getHostAddress()));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logError(e);
                        }
                    }
                }
            };

            receiverExecutorService = StudioExecutors.newSingleThreadExecutor("UdpBroadcastReceiverService");
            receiverExecutorService.submit(command);
        } catch (SocketException e) {
            // do nothing
        }
    }

    private void logError(Exception e) {
        if ("on".equals(System.getProperty(SubscriptionManager.STUDIO_SUBS_LOG))) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public void registerApp(App app) {
        appList.add(app);
    }

    public void unregisterApp(App app) {
        appList.remove(app);
    }
}
