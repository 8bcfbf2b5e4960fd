/*
 * Holds a peer's host name and textual IP address, set only in the constructor and posted as an
 * event when a peer is found.
 */
package com.telsaria.studio.ui.peer;

public class PeerAddress {

    private String hostName;
    private String hostAddress;

    public PeerAddress(String hostName, String hostAddress) {
        this.hostName = hostName;
        this.hostAddress = hostAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHostAddress() {
        return hostAddress;
    }
}
