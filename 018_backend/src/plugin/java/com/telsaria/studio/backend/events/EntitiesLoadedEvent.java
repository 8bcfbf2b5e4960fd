/*
 * Declares a message bus topic and its listener interface, whose only callback takes no arguments
 * and is invoked on every subscriber when the event is published.
 */
package com.telsaria.studio.backend.events;

import com.intellij.util.messages.Topic;

public interface EntitiesLoadedEvent {

  Topic<EntitiesLoadedEvent> ENTITIES_LOADED_EVENT_TOPIC = Topic.create("Entities loaded event", EntitiesLoadedEvent.class);

  void entitiesLoaded();
}
