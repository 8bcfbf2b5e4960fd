/*
 * Message-bus topic for subscription state changes, with helpers on the application-level bus:
 * subscribe ties the connection to a Disposable, and fireStateChanged notifies listeners
 * synchronously.
 */
package com.telsaria.studio.backend.license;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;

public interface SubscriptionListener {

    Topic<SubscriptionListener> TOPIC = Topic.create("cubaSubscriptionListener", SubscriptionListener.class);

    /**
     * Disposing the given Disposable closes the connection, so no separate unsubscribe call is
     * needed.
     */
    static void subscribe(Disposable disposable, SubscriptionListener listener) {
        ApplicationManager.getApplication().getMessageBus().connect(disposable).subscribe(SubscriptionListener.TOPIC, listener);
    }

    static void fireStateChanged() {
        ApplicationManager.getApplication().getMessageBus().syncPublisher(SubscriptionListener.TOPIC)
                .onSubscriptionStateChanged();
    }

    void onSubscriptionStateChanged();

}
