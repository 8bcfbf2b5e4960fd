/*
 * Declares the message-bus topic and callback through which ConcurrentLicenseUsage.publishTo
 * delivers each usage record to subscribers.
 */
package com.telsaria.studio.backend.license;

import com.intellij.util.messages.Topic;

public interface ConcurrentLicenseUsageListener {
    Topic<ConcurrentLicenseUsageListener> TOPIC =
            Topic.create("Concurrent license usage listener", ConcurrentLicenseUsageListener.class);
    void onConcurrentLicenseUsage(ConcurrentLicenseUsage info);
}
