package com.telsaria.studio.backend;

import com.intellij.util.messages.MessageBus;

/**
 * Tells the project's message bus that add-ons were added to the project: posted to the
 * AddAddOnListener topic.
 */
public class AddAddOnEvent {

    public void post(MessageBus messageBus) {
        messageBus.syncPublisher(AddAddOnListener.TOPIC).addAddOn();
    }
}
