/*
 * Message bus topic and listener contract whose callback receives both the previous and the new
 * main database properties, plus a subscribe helper.
 */
package com.telsaria.studio.backend.events;

import com.telsaria.studio.backend.model.DbProperties;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

public interface MainDbPropertiesListener {

    Topic<MainDbPropertiesListener> TOPIC =
            Topic.create("Main DB properties change listener", MainDbPropertiesListener.class);

    void onMainDbPropertiesChanged(DbProperties oldProperties, DbProperties newProperties);

    static void subscribe(Project project, MainDbPropertiesListener listener) {
        // Parented to the project, so the subscription ends when the project is disposed.
        MessageBusConnection connector = project.getMessageBus().connect(project);
        connector.subscribe(MainDbPropertiesListener.TOPIC, listener);
    }
}
