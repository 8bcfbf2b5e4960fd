/*
 * Per-project listener that, on each project data import, asks three application-level notifiers
 * to show their notifications for this project.
 */
package com.telsaria.studio.intellij.notify;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.intellij.openapi.project.Project;

public class ProjectImportedNotifications implements ProjectDataImportedListener {

    private Project project;

    public ProjectImportedNotifications(Project project) {
        this.project = project;
        ProjectDataImportedListener.subscribe(project, this);
    }

    @Override
    public void projectImported() {
        // Called one after another on the listener's thread. The memory and JCEF notifiers only
        // queue their UI work with invokeLater, so their dialogs appear later on the UI thread.
        StudioBundleUpdatesNotifications.getInstance().showNotification(project);
        IdeMemorySettingsNotifications.getInstance().showNotification(project);
        JCefNotAvailableNotifications.getInstance().showNotification(project);
    }
}
