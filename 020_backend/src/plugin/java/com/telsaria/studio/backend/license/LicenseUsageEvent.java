/*
 * Bundles a product name and version with a TransportParams holder. It publishes itself
 * synchronously on the LicenseUsageListener topic of the message bus it is given.
 */
package com.telsaria.studio.backend.license;

import com.intellij.util.messages.MessageBus;

public class LicenseUsageEvent {
    private final com.telsaria.studio.backend.um.TransportParams licenseHolder;
    private final String productName;
    private final String productVersion;

    public LicenseUsageEvent(String productName, String productVersion,
                             com.telsaria.studio.backend.um.TransportParams licenseHolder) {
        this.productName = productName;
        this.productVersion = productVersion;
        this.licenseHolder = licenseHolder;
    }

    /**
     * The state is read from the holder at call time, so a listener sees the holder's current
     * state rather than one captured when the event was built.
     */
    public com.telsaria.studio.backend.um.TransportState getLicense() {
        return licenseHolder.getState();
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void publish(MessageBus messageBus) {
        messageBus.syncPublisher(LicenseUsageListener.TOPIC).onLicenseUsage(this);
    }
}
