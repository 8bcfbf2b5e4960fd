// Stand-in for IntelliJ's com.intellij.execution.configurations.RemoteConnection (not in
// kotlin-compiler): where a debugger connects, host and port, by socket or not, listening or not.
package com.intellij.execution.configurations;

public class RemoteConnection {
    private final boolean useSockets;
    private final String hostName;
    private final String address;
    private final boolean serverMode;

    public RemoteConnection(boolean useSockets, String hostName, String address, boolean serverMode) {
        this.useSockets = useSockets;
        this.hostName = hostName;
        this.address = address;
        this.serverMode = serverMode;
    }

    public boolean isUseSockets() {
        return useSockets;
    }

    public String getHostName() {
        return hostName;
    }

    public String getAddress() {
        return address;
    }

    public boolean isServerMode() {
        return serverMode;
    }
}
