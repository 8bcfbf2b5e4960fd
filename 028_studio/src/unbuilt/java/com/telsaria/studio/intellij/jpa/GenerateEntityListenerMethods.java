/*
 * Declares an action that does nothing when performed and hides itself whenever an event carries a
 * project.
 */
package com.telsaria.studio.intellij.jpa;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class GenerateEntityListenerMethods extends AnAction {
    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        // With no project, update returns before touching the presentation, so its visibility
        // stays as it was.
        if (project == null) {
            return;
        }
        Presentation presentation = e.getPresentation();
        presentation.setVisible(false);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }
}
