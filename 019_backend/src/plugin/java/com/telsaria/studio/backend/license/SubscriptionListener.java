package com.telsaria.studio.backend.license;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.Topic;

/**
 * Notifies when subscription state changed.
 */
public interface SubscriptionListener {

    Topic<SubscriptionListener> TOPIC =
            Topic.create("cubaSubscriptionListener", SubscriptionListener.class);

    /**
     * Subscribes to {@link SubscriptionListener#TOPIC}.
     *
     * @param parentDisposable disposable
     * @param listener         subscription state listener
     */
    static void subscribe(Disposable parentDisposable, SubscriptionListener listener) {
        MessageBus messageBus = ApplicationManager.getApplication().getMessageBus();
        // The connection is tied to parentDisposable, so the listener stops receiving events once
        // that disposable is disposed.
        messageBus.connect(parentDisposable).subscribe(TOPIC, listener);
    }

    /**
     * Notifies about subscription state changed.
     */
    static void notifySubscriptionStateChanged() {
        MessageBus messageBus = ApplicationManager.getApplication().getMessageBus();
        // All subscribed listeners run synchronously on the calling thread before this returns.
        messageBus.syncPublisher(TOPIC).onSubscriptionStateChanged();
    }

    void onSubscriptionStateChanged();
}
