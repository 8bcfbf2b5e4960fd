/*
 * Finds a MAC address for this machine and returns it as dash-separated uppercase hex, or null if
 * none qualifies. It walks every network interface and skips those with no hardware address or
 * whose first three bytes match a prefix in the table in isVMMac. On a remaining interface, it
 * takes the first IPv4 site-local address, looks the owning interface up again by that address,
 * and formats that interface's hardware address.
 */
package com.telsaria.studio.backend.stat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class MacAddressFinder {

    /**
     * @return physical MAC address in printable form where MAC address octets are separated with '-' and values are capitalized, e.g 1C-21-1A-7F-7D-8D
     */
    public static @Nullable String getPresentationMacAddress() {
        // Any exception raised while enumerating interfaces or resolving addresses is caught below
        // and ends the search with null instead of propagating.
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface netint = e.nextElement();
                Enumeration<InetAddress> inet = netint.getInetAddresses();
                byte[] mac = netint.getHardwareAddress();
                if (mac == null || mac.length == 0 || isVMMac(mac)) {
                    continue;
                }

                while (inet.hasMoreElements()) {
                    InetAddress address = inet.nextElement();
                    if (!(address instanceof Inet4Address)) {
                        continue;
                    }
                    // Only private-range IPv4 addresses (10/8, 172.16/12, 192.168/16) are used, so
                    // an interface with only loopback, public or IPv6 addresses yields nothing.
                    if (address.isSiteLocalAddress()) {
                        // The address is re-resolved from its literal text, which for an IP
                        // literal needs no name lookup; getMacAddress then finds the interface
                        // that owns it.
                        InetAddress ip = InetAddress.getByName(address.getHostAddress());
                        if (ip == null) {
                            continue;
                        }
                        // A null result lets the loop go on to the next address, and then to the
                        // next interface.
                        String macAddress = getMacAddress(ip);
                        if (macAddress != null) {
                            return macAddress;
                        }
                    }
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * Appends each byte as "%02X" plus a dash after every byte but the last, so a negative byte
     * such as (byte)0xFF prints as FF and {0x1C, (byte)0xFF} gives "1C-FF". It returns null when
     * the interface reports no hardware address.
     */
    private static @Nullable String getMacAddress(@NotNull InetAddress ip) {
        try {
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            byte[] mac = network.getHardwareAddress();

            if (mac == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            return sb.toString();
        } catch (SocketException ignored) {
            return null;
        }
    }

    /**
     * Compares only bytes 0 to 2 of the address with each three-byte prefix in the table and
     * returns true on the first match; a null array counts as no match.
     */
    private static boolean isVMMac(byte[] mac) {
        if(null == mac) return false;
        byte invalidMacs[][] = {
                {0x00, 0x05, 0x69},             // VMWare
                {0x00, 0x1C, 0x14},             // VMWare
                {0x00, 0x0C, 0x29},             // VMWare
                {0x00, 0x50, 0x56},             // VMWare
                {0x08, 0x00, 0x27},             // Virtualbox
                {0x0A, 0x00, 0x27},             // Virtualbox
                {0x00, 0x03, (byte)0xFF},       // Virtual-PC
                {0x00, 0x15, 0x5D}              // Hyper-V
        };

        for (byte[] invalid: invalidMacs){
            if (invalid[0] == mac[0] && invalid[1] == mac[1] && invalid[2] == mac[2]) return true;
        }

        return false;
    }
}
