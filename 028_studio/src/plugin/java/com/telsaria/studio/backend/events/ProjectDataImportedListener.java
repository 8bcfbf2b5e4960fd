/*
 * Topic and no-argument callback for a finished project data import; subscribe ties the connection
 * to the project, which disconnects it when the project is disposed.
 */
package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface ProjectDataImportedListener {
    Topic<ProjectDataImportedListener> PROJECT_DATA_IMPORTED_TOPIC = Topic.create("Project data imported event", ProjectDataImportedListener.class);

    void projectImported();

    static void subscribe(Project project, ProjectDataImportedListener listener) {
        project.getMessageBus()
                .connect(project)
                .subscribe(PROJECT_DATA_IMPORTED_TOPIC, listener);
    }
}
