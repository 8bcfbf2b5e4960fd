// Stand-in for IntelliJ's com.intellij.openapi.project.ProjectManager (IDE platform, not in
// kotlin-compiler): only the members the callers use. The instance is an application service,
// registered by the host.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.util.messages.Topic;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectManager {
    /** The application bus topic of projects opening and closing. */
    public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("Project open and close events", ProjectManagerListener.class);

    public static ProjectManager getInstance() {
        return ServiceManager.getService(ProjectManager.class);
    }

    public abstract Project getDefaultProject();

    public abstract Project[] getOpenProjects();

    /** Opens the project of a file; the host (one project per run) opens no other: null, as a failed open. */
    @Nullable
    public Project loadAndOpenProject(@NotNull String filePath) throws IOException {
        return null;
    }
}
