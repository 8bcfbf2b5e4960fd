/*
 * Application-wide listener that tracks whether any open project is a parsed CUBA project and
 * publishes CubaProjectListener events when that changes. The cubaMode flag is shared state:
 * cubaProjectImported sends the imported event only while the flag is false, and projectClosed
 * sends the closed event only once no open project is parsed, then clears the flag.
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

    private ProjectManager projectManager;
    private MessageBus messageBus;

    /**
     * This is true between an imported event and the matching closed event, so neither event is
     * sent twice in a row.
     */
    private boolean cubaMode;

    public CubaProjectWatcher(ProjectManager projectManager, MessageBus messageBus) {
        this.projectManager = projectManager;
        this.messageBus = messageBus;
        // Subscribing in the constructor means projectClosed is called for every project that
        // closes after this object exists.
        messageBus.connect().subscribe(ProjectManager.TOPIC, this);
    }

    public static CubaProjectWatcher getInstance() {
        return ApplicationManager.getApplication().getComponent(CubaProjectWatcher.class);
    }

    public void cubaProjectImported(StudioProject project) {
        if (!cubaMode && project.isCubaProjectParsed()) {
            CubaProjectListener publisher = messageBus.syncPublisher(CubaProjectListener.TOPIC);
            publisher.cubaProjectImported();

            cubaMode = true;
        }
    }

    @Override
    public void projectClosed(@NotNull Project project) {
        if (!cubaMode) {
            return;
        }

        // With several parsed CUBA projects open, the count stays above zero and cubaMode stays on
        // until none is left.
        long count = Arrays.stream(projectManager.getOpenProjects())
                .filter(StudioProject::isCubaProjectParsed)
                .count();

        if (count == 0) {
            CubaProjectListener publisher = messageBus.syncPublisher(CubaProjectListener.TOPIC);
            publisher.cubaProjectClosed();

            cubaMode = false;
        }
    }
}
