/*
 * Declares a message-bus topic announcing that the data stores model changed, plus a helper that
 * subscribes a listener for the lifetime of the project.
 */
package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface DataStoreChangedListener {
    Topic<DataStoreChangedListener> TOPIC =
            Topic.create("Data store change listener", DataStoreChangedListener.class);

    static void subscribe(Project project, DataStoreChangedListener listener) {
        project.getMessageBus().connect(project)
                .subscribe(DataStoreChangedListener.TOPIC, listener);
    }

    void onDataStoresModelChanged();
}
