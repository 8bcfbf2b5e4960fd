/*
 * Topic and callback for project change events; subscribe connects with the project as parent
 * disposable, so the listener is dropped when the project is disposed.
 */
package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface ProjectChangeListener {
    Topic<ProjectChangeListener> TOPIC = Topic.create("Project change listener", ProjectChangeListener.class);

    void onProjectChanged(ProjectChangeEvent event);

    static void subscribe(Project project, ProjectChangeListener listener) {
        project.getMessageBus()
                .connect(project)
                .subscribe(TOPIC, listener);
    }
}
