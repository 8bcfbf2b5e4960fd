/*
 * Loop run on a worker thread that reads "^"-separated datagrams from PeerDiscovery's socket. When
 * a packet carries the expected key digest, a different user name and an earlier start time than
 * this instance, it posts a PeerAddress with the sender's host on the EventEngine of each
 * registered App.
 */
package com.telsaria.studio.ui.discovery;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.peer.PeerAddress;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

class DatagramReceiver implements Runnable {

    final String ownId;
    final String expectedName;
    final PeerDiscovery owner;

    DatagramReceiver(PeerDiscovery owner, String ownId, String expectedName) {
        this.owner = owner;
        this.ownId = ownId;
        this.expectedName = expectedName;
    }

    @Override
    public void run() {
        // PeerDiscovery.stop() closes the socket; the blocked receive then throws, the exception
        // is logged below, and this check ends the loop.
        while (!owner.socket.isClosed()) {
            try {
                // Datagrams longer than 512 bytes are truncated to fit.
                byte[] buf = new byte[512];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                owner.socket.receive(packet);

                // Only the bytes actually received are decoded, not the whole buffer.
                String message = new String(Arrays.copyOfRange(buf, 0, packet.getLength()));
                String[] bits = message.split("\\^");
                // Malformed packets are ignored, as are packets where a user name contains "^" and
                // so yields more than three parts.
                if (bits.length != 3) {
                    continue;
                }

                String name = bits[0];
                String id = bits[1];
                // A non-numeric third part throws NumberFormatException, which is caught below and
                // the loop continues.
                long startTime = new Long(bits[2]);

                // same key from another user that was started earlier
                if (!ownId.equals(id) && expectedName.equals(name)
                        && startTime < owner.broadcastManager.getStartTime().getTime()) {
                    // Example: if this instance started at 1000 and the peer at 900, the notice is
                    // posted here. A peer that started at 1100 is ignored by this instance and
                    // gets the notice on its side instead. This instance's own broadcasts carry
                    // its own user name and are skipped.
                    InetAddress address = packet.getAddress();
                    for (App app : owner.apps) {
                        EventEngine eventBus = app.getBeanOrNull(EventEngine.class);
                        if (eventBus != null) {
                            // One PeerAddress per App that has an EventEngine; Apps without one are
                            // skipped.
                            eventBus.post(new PeerAddress(address.getHostName(), address.getHostAddress()));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in one packet is logged only under the debug property, and the loop
                // keeps listening.
                owner.logError(e);
            }
        }
    }
}
