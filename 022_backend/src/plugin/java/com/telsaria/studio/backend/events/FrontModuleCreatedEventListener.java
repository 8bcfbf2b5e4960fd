/*
 * Declares a message bus topic and callback for front module creation. subscribe registers a
 * listener on a project's bus, and publishers send GeneratorsInfo to every subscriber through the
 * topic.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

public interface FrontModuleCreatedEventListener {
    public final static Topic<FrontModuleCreatedEventListener> FRONT_MODULE_CREATED_TOPIC =
            Topic.create("Front client created", FrontModuleCreatedEventListener.class);

    void frontModuleCreated(GeneratorsInfo generatorsInfo);

    static void subscribe(Project project, FrontModuleCreatedEventListener listener) {
        // Connecting with the project as parent disposable ends the subscription automatically
        // when the project is disposed, so callers need not disconnect.
        MessageBusConnection connection = project.getMessageBus().connect(project);
        connection.subscribe(FRONT_MODULE_CREATED_TOPIC, listener);
    }
}
