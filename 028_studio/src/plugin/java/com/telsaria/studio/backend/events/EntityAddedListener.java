/*
 * Message bus topic and listener contract for EntityAddedEvent, plus a helper that registers a
 * listener on a project's bus.
 */
package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

public interface EntityAddedListener {

    Topic<EntityAddedListener> TOPIC =
            Topic.create("Entity added listener", EntityAddedListener.class);

    void onEntityAdded(EntityAddedEvent e);

    static void subscribe(Project project, EntityAddedListener listener) {
        // Connecting with the project as parent disposes this subscription when the project is
        // disposed.
        MessageBusConnection connector = project.getMessageBus().connect(project);
        connector.subscribe(EntityAddedListener.TOPIC, listener);
    }
}
