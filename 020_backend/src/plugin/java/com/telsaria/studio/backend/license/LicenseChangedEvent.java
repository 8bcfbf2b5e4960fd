/*
 * Wraps a TransportState and delivers it synchronously to the LicenseChangedListener subscribers
 * on the given message bus, so publish returns after those listeners have handled it.
 */
package com.telsaria.studio.backend.license;

import com.intellij.util.messages.MessageBus;

public class LicenseChangedEvent {
    private final com.telsaria.studio.backend.um.TransportState license;

    public LicenseChangedEvent(com.telsaria.studio.backend.um.TransportState license) {
        this.license = license;
    }

    public com.telsaria.studio.backend.um.TransportState getLicense() {
        return license;
    }

    public void publish(MessageBus messageBus) {
        messageBus.syncPublisher(LicenseChangedListener.TOPIC).onLicenseChanged(this);
    }
}
