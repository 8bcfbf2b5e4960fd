package com.telsaria.studio.backend.lc;

import com.telsaria.studio.backend.events.SubscriptionActivatedListener;
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.MessageBusConnection;

/**
 * The licence client's callbacks on a change of the subscription: a callback registered here runs
 * when a subscription is activated or deactivated, until its parent is disposed.
 */
public class DisposeCallbackRegistry {

    private DisposeCallbackRegistry() {
    }

    public static void register(Disposable parent, Runnable callback) {
        // The connection is disposed with the parent, which removes the callback.
        MessageBusConnection connection = ApplicationManager.getApplication().getMessageBus().connect(parent);
        connection.subscribe(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC, callback::run);
        connection.subscribe(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC, callback::run);
    }
}
