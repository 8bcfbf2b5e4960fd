/*
 * Declares a message-bus topic for subscription lifecycle events: expiry, a renewal request, and a
 * warning carrying the time remaining.
 */
package com.telsaria.studio.backend.license;

import com.intellij.util.messages.Topic;

public interface SubscriptionExpirationListener {
    Topic<SubscriptionExpirationListener> TOPIC =
            Topic.create("Subscription Expiration Notifications", SubscriptionExpirationListener.class);

    void onExpired();

    void onRenewalRequired();

    /**
     * Subscription expiration warning.
     *
     * @param timeLeft time left
     */
    void onExpirationWarning(long timeLeft);
}
