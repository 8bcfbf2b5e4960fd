/*
 * Scheduled task that sends one UDP packet to each broadcast address. The packet joins the SHA-256
 * hex digest of the license key, the user name and the manager's start time in milliseconds,
 * separated by "^". It reads current values from the manager's SubscriptionManager on every run.
 */
package com.telsaria.studio.ui.discovery;

import com.google.common.base.Joiner;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

class BroadcastSender implements Runnable {

    final Set addresses;
    final BroadcastManager manager;

    BroadcastSender(BroadcastManager manager, Set addresses) {
        this.manager = manager;
        this.addresses = addresses;
    }

    @Override
    public void run() {
        String key = manager.subscriptionManager.getLicenseKey();
        // With no license key this tick sends nothing; the key is read again on the next tick, so
        // broadcasting starts once a key exists.
        if (key == null) {
            return;
        }

        String userName = manager.subscriptionManager.getUserName();

        // Only the hex digest of the key goes on the wire, never the key itself.
        String keyDigest = Hashing.sha256().hashString(key, StandardCharsets.UTF_8).toString();

        // Layout is digest^userName^startMillis, for example "<digest>^u1^1000". DatagramReceiver
        // splits on "^" and expects exactly three parts in this order.
        String message = Joiner.on("^").join(keyDigest, userName,
                manager.startTime.getTime());
        // Encoded with the platform default charset; the receiver decodes with the default charset
        // as well.
        byte[] buf = message.getBytes();

        for (InetAddress address : (Set<InetAddress>) addresses) {
            DatagramSocket socket = null;
            try {
                // A fresh socket is opened for each address and closed in finally. An IOException
                // on one address is logged and the loop goes on to the next.
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 8732);
                socket.send(packet);
            } catch (IOException e) {
                manager.logError(e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }
}
