package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import one.util.streamex.StreamEx;

/**
 * Helpers of the CUBA project import.
 */
public class CubaProjectUtils {

    /**
     * Rebuilds the CUBA pane's tree later on the event thread, when the project view shows that pane.
     */
    public static void scheduleToolWindowUpdate(Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (project.isDisposed()) {
                return;
            }
            if (!ProjectView.getInstance(project).getPaneIds().contains(CubaProjectViewPane.ID)) {
                return;
            }
            StreamEx.of(AbstractProjectViewPane.EP.getExtensions(project))
                    .findFirst(p -> p instanceof CubaProjectViewPane)
                    .ifPresent(AbstractProjectViewPane::updateFromRoot);
        });
    }
}
