package com.telsaria.studio.backend;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

/**
 * Told on the project's message bus that an add-on was added to the project.
 */
public interface AddAddOnListener {
    Topic<AddAddOnListener> TOPIC = Topic.create("Add add-on listener", AddAddOnListener.class);

    void addAddOn();

    /**
     * The connection is bound to the project as its disposable, so the listener is dropped when
     * the project is disposed.
     */
    static void subscribe(Project project, AddAddOnListener listener) {
        project.getMessageBus()
                .connect(project)
                .subscribe(TOPIC, listener);
    }
}
