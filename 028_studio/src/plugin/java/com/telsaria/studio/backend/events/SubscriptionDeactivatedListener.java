/*
 * Message-bus topic with a no-argument callback for subscription deactivation; callers subscribe
 * to the topic directly.
 */
package com.telsaria.studio.backend.events;

import com.intellij.util.messages.Topic;

public interface SubscriptionDeactivatedListener {
    Topic<SubscriptionDeactivatedListener> SUBSCRIPTION_DEACTIVATION_TOPIC =
            Topic.create("Subscription deactivated event", SubscriptionDeactivatedListener.class);

    void subscriptionDeactivated();
}
