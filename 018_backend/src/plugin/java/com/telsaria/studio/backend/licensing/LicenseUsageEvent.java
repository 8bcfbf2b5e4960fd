/*
 * Immutable user and host pair that publishes itself on ConcurrentLicenseUsageListener.TOPIC.
 */
package com.telsaria.studio.backend.licensing;

import com.intellij.util.messages.MessageBus;

public class LicenseUsageEvent {
    private String userName;
    private String hostName;

    public LicenseUsageEvent(String userName, String hostName) {
        this.userName = userName;
        this.hostName = hostName;
    }

    public String getUserName() {
        return userName;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * syncPublisher delivers synchronously, so every subscriber of the topic on this bus has
     * handled the event before publish returns.
     */
    public void publish(MessageBus messageBus) {
        messageBus.syncPublisher(ConcurrentLicenseUsageListener.TOPIC).usageChanged(this);
    }
}
