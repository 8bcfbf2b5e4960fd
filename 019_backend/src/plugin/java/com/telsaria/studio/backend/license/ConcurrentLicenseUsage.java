/*
 * Carries one product, user and License triple and broadcasts it synchronously to every
 * ConcurrentLicenseUsageListener subscribed on a message bus, by default the application-wide bus.
 */
package com.telsaria.studio.backend.license;

import com.telsaria.studio.backend.um.License;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.MessageBus;

public class ConcurrentLicenseUsage {
    public final String product;
    public final String user;
    public final License license;

    public ConcurrentLicenseUsage(String product, String user, License license) {
        this.product = product;
        this.user = user;
        this.license = license;
    }

    public String getProduct() {
        return this.product;
    }

    public String getUser() {
        return this.user;
    }

    public void publish() {
        publishTo(ApplicationManager.getApplication().getMessageBus());
    }

    /**
     * syncPublisher delivers to subscribers on the calling thread before returning, so listeners
     * run inside this call.
     */
    public void publishTo(MessageBus bus) {
        bus.syncPublisher(ConcurrentLicenseUsageListener.TOPIC).onConcurrentLicenseUsage(this);
    }
}
