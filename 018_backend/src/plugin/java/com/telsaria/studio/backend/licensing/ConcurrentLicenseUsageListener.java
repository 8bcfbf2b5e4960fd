/*
 * Message-bus topic whose subscribers get a LicenseUsageEvent through usageChanged whenever usage
 * is published.
 */
package com.telsaria.studio.backend.licensing;

import com.intellij.util.messages.Topic;

public interface ConcurrentLicenseUsageListener {
    Topic<ConcurrentLicenseUsageListener> TOPIC = Topic.create("Concurrent license usage listener", ConcurrentLicenseUsageListener.class);

    void usageChanged(LicenseUsageEvent event);
}
