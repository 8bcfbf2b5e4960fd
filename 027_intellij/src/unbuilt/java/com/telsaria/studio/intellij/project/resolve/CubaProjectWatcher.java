/*
 * Application-level listener that tracks whether any open project is a parsed CUBA project. The
 * cubaMode flag makes cubaProjectImported publish only on the first parsed project, and
 * cubaProjectClosed publish only once no parsed project is left open.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.backend.events.CubaProjectListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.util.messages.MessageBus;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class CubaProjectWatcher implements ProjectManagerListener {

    private ProjectManager projectManager = ProjectManager.getInstance();
    private MessageBus messageBus = ApplicationManager.getApplication().getMessageBus();
    /**
     * True between the published imported event and the matching closed event.
     */
    private boolean cubaMode;

    public CubaProjectWatcher() {
        // Subscribes to project open/close events through an application message bus connection.
        messageBus.connect().subscribe(ProjectManager.TOPIC, this);
    }

    public static CubaProjectWatcher getInstance() {
        return ApplicationManager.getApplication().getComponent(CubaProjectWatcher.class);
    }

    public void cubaProjectImported(StudioProject studioProject) {
        // Publishes only on the change from false to true, so later imports don't publish again.
        if (!cubaMode && studioProject.isCubaProjectParsed()) {
            messageBus.syncPublisher(CubaProjectListener.TOPIC).cubaProjectImported();
            cubaMode = true;
        }
    }

    @Override
    public void projectClosed(@NotNull Project project) {
        if (!cubaMode)
            return;

        // After any close, the closed event is published and cubaMode cleared only if no open
        // project is still a parsed CUBA project.
        if (!Arrays.stream(projectManager.getOpenProjects()).anyMatch(StudioProject::isCubaProjectParsed)) {
            messageBus.syncPublisher(CubaProjectListener.TOPIC).cubaProjectClosed();
            cubaMode = false;
        }
    }
}
