package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.psi.PsiTreeAnyChangeEvent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.project.Project;

/**
 * Project component that reloads open screen designers when a file's PSI changes. It subscribes
 * only with FileEditorManagerImpl, and the connection is disposed with the project.
 */
public class ScreenPsiWatchEngine implements ProjectComponent {
    FileEditorManager fileEditorManager;

    public ScreenPsiWatchEngine(Project project, FileEditorManager fileEditorManager) {
        this.fileEditorManager = fileEditorManager;

        if (fileEditorManager instanceof FileEditorManagerImpl) {
            project.getMessageBus().connect(project).subscribe(
                    PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC,
                    new ScreenPsiWatchEngine$ScreenPsiChangeEvent(this)
            );
        }
    }

    public static ScreenPsiWatchEngine getInstance(Project project) {
        return ServiceManager.getService(project, ScreenPsiWatchEngine.class);
    }
}
