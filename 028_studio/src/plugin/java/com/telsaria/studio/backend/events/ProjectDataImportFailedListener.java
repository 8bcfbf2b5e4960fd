/*
 * Topic and no-argument callback for a failed project data import; subscribe connects with the
 * project as parent disposable, so the listener stays registered until the project is disposed.
 */
package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface ProjectDataImportFailedListener {
    Topic<ProjectDataImportFailedListener> PROJECT_DATA_IMPORT_FAILED_TOPIC = Topic.create("Project data import failed event", ProjectDataImportFailedListener.class);

    void projectImportFailed();

    static void subscribe(Project project, ProjectDataImportFailedListener listener) {
        project.getMessageBus()
                .connect(project)
                .subscribe(PROJECT_DATA_IMPORT_FAILED_TOPIC, listener);
    }
}
