/*
 * Listens on a UDP port for datagrams that peer instances broadcast in the form
 * host^user^startMillis. It publishes a license usage event on the message bus when a peer reports
 * the same host name, a different user and an earlier start time than this instance's sender.
 * Listening starts on project import only when the environment variable is "true". The receive
 * loop runs on its own thread until project close shuts the socket. The port, the message format
 * and the start date are shared with StudioUBSender.
 */
package com.telsaria.studio.backend.um;

import com.telsaria.studio.backend.events.CubaProjectListener;
import com.telsaria.studio.backend.licensing.LicenseUsageEvent;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.common.StudioExecutors;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.MessageBus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioUBReceiver implements CubaProjectListener {

    private static final Logger logger = LoggerFactory.getLogger(StudioUBReceiver.class);

    /**
     * Must match the sender's port; if binding fails, the SocketException is swallowed and nothing
     * listens.
     */
    private static final int PORT = 8732;

    private StudioManager studioManager;
    private StudioUBSender sender;
    private MessageBus messageBus;

    private ExecutorService executor;
    /**
     * Closing it in cubaProjectClosed is what ends the receive loop.
     */
    private DatagramSocket socket;

    public StudioUBReceiver(StudioManager studioManager, StudioUBSender sender, MessageBus messageBus) {
        this.studioManager = studioManager;
        this.sender = sender;
        this.messageBus = messageBus;

        messageBus.connect().subscribe(TOPIC, this);
    }

    public static StudioUBReceiver getInstance() {
        return ApplicationManager.getApplication().getComponent(StudioUBReceiver.class);
    }

    @Override
    public void cubaProjectImported() {
        // Boolean.valueOf is true only for "true" in any case; an unset variable gives false, so
        // listening is off by default.
        if (Boolean.valueOf(System.getenv("STUDIO_CONCURRENT_USAGE_TRACKING"))) {
            startListening();
        }
    }

    @Override
    public void cubaProjectClosed() {
        if (socket != null) {
            socket.close();
        }
    }

    public void startListening() {
        String currentUserName = studioManager.getUserName();
        String currentHostName = studioManager.getHostName();

        // The loop calls equals on this value, so a null host stops here before any socket is
        // bound.
        if (currentHostName == null)
            return;

        try {
            socket = new DatagramSocket(PORT);

            // Runs until the socket is closed when the project is closed
            Runnable receiver = () -> {
                while (!socket.isClosed()) {
                    try {
                        // Datagrams longer than 512 bytes are cut to the buffer, and getLength
                        // never exceeds it.
                        byte[] buffer = new byte[512];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);

                        // Message format: host^user^startTimeMillis
                        String data = new String(Arrays.copyOfRange(buffer, 0, packet.getLength()));
                        // The caret is escaped because split takes a regex; a host or user
                        // containing a caret gives more than three parts and the packet is
                        // skipped.
                        String[] parts = data.split("\\^");
                        if (parts.length != 3)
                            continue;

                        String neighbourHost = parts[0];
                        String neighbourUser = parts[1];
                        // A non-numeric third part throws NumberFormatException, which is caught
                        // below.
                        long neighbourStartDate = new Long(parts[2]);

                        // Example: this instance started at 2000, and a packet says same host,
                        // user "b" (we are "a"), start 1000, so an event fires. The older instance
                        // ignores the newer one, and echoes of our own broadcast fail the user
                        // check.
                        if (!currentUserName.equals(neighbourUser)
                                && currentHostName.equals(neighbourHost)
                                && neighbourStartDate < sender.getStartDate().getTime()) {
                            InetAddress neighbour = packet.getAddress();
                            // Identifies the peer by the packet's source address, not by the host
                            // field in the message.
                            LicenseUsageEvent event = new LicenseUsageEvent(neighbour.getHostName(), neighbour.getHostAddress());
                            event.publish(messageBus);
                        }
                    } catch (Exception e) {
                        // Covers the exception a blocked receive throws when the socket is closed;
                        // the loop then sees isClosed and exits.
                        logError(e);
                    }
                }
            };

            executor = StudioExecutors.newSingleThreadExecutor("UdpBroadcastReceiverService");
            executor.submit(receiver);
        } catch (SocketException e) {
        }
    }

    private void logError(Exception e) {
        // Errors appear only when the debug property is "on"; otherwise they are dropped.
        if ("on".equals(System.getProperty(StudioManager.DEBUG_PROPERTY))) {
            logger.error(ExceptionUtils.getStackTrace(e));
        }
    }
}
