package com.telsaria.studio.backend.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.util.messages.Topic;

/**
 * The PSI changes that PsiWatchEngine republishes on the project's message bus.
 */
public interface ProjectChangeListener {
    Topic<ProjectChangeListener> TOPIC = Topic.create("Project PSI change listener", ProjectChangeListener.class);

    void directoryStructureChanged(Project project, PsiDirectory directory);

    void filePsiStructureChanged(Project project, VirtualFile file);
}
