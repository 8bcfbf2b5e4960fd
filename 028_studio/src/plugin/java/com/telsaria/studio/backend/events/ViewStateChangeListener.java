/*
 * Topic and callback reporting whether the view is enabled; subscribe binds the bus connection to
 * the project, so it is disposed with the project.
 */
package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface ViewStateChangeListener {
    Topic<ViewStateChangeListener> TOPIC = Topic.create("View state listener", ViewStateChangeListener.class);

    static void subscribe(Project project, ViewStateChangeListener listener) {
        project.getMessageBus()
                .connect(project)
                .subscribe(TOPIC, listener);
    }

    void onViewStateChanged(boolean viewEnabled);
}
