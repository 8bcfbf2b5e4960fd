/*
 * Message-bus topic with a no-argument callback for subscription activation; callers subscribe to
 * the topic directly.
 */
package com.telsaria.studio.backend.events;

import com.intellij.util.messages.Topic;

public interface SubscriptionActivatedListener {
    Topic<SubscriptionActivatedListener> SUBSCRIPTION_ACTIVATED_TOPIC =
            Topic.create("Subscription activated event", SubscriptionActivatedListener.class);

    void subscriptionActivated();
}
