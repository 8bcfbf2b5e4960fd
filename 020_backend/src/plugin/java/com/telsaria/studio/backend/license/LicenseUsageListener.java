/*
 * Declares the topic and callback that LicenseUsageEvent.publish uses to report license usage to
 * subscribers.
 */
package com.telsaria.studio.backend.license;

import com.intellij.util.messages.Topic;

public interface LicenseUsageListener {
    Topic<LicenseUsageListener> TOPIC = Topic.create(
            "Concurrent license usage listener",
            LicenseUsageListener.class
    );

    void onLicenseUsage(LicenseUsageEvent event);
}
