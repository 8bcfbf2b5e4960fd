package com.telsaria.studio.backend.lc;

import com.intellij.util.messages.Topic;

/**
 * The licence client's subscription events, delivered on the application's message bus.
 */
public interface SubscriptionEventsListener {
    Topic<SubscriptionEventsListener> TOPIC =
            Topic.create("Subscription events", SubscriptionEventsListener.class);
}
