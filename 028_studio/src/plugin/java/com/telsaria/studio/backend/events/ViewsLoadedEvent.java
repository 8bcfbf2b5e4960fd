/*
 * Message-bus topic and no-argument callback for the views-loaded notification.
 */
package com.telsaria.studio.backend.events;

import com.intellij.util.messages.Topic;

public interface ViewsLoadedEvent {

    Topic<ViewsLoadedEvent> VIEWS_LOADED_EVENT_TOPIC = Topic.create("Views loaded event", ViewsLoadedEvent.class);

    void onViewsLoaded();
}
