package com.telsaria.studio.ui.licenseudpcommon;

/**
 * Posted by UdpBroadcastReceiver when another Studio on the network uses the same subscription and
 * started earlier; carries that host's name and address.
 */
public class ConcurrentLicenseUsageEvent {

    private final String hostName;
    private final String hostAddress;

    public ConcurrentLicenseUsageEvent(String hostName, String hostAddress) {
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
