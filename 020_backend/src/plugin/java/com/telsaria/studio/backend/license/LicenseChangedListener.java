/*
 * Declares the message-bus topic and callback that LicenseChangedEvent.publish uses to report a
 * changed license.
 */
package com.telsaria.studio.backend.license;

import com.intellij.util.messages.Topic;

public interface LicenseChangedListener {
    Topic<LicenseChangedListener> TOPIC = Topic.create(
            "Concurrent license changed listener",
            LicenseChangedListener.class
    );

    void onLicenseChanged(LicenseChangedEvent event);
}
