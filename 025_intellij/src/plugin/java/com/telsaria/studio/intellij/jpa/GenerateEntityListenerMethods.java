/*
 * Defines an action whose update step hides it whenever the event has a project; with no project
 * the presentation is left unchanged. The update runs on the event dispatch thread, as
 * getActionUpdateThread declares.
 */
package com.telsaria.studio.intellij.jpa;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class GenerateEntityListenerMethods extends AnAction {

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }

        e.getPresentation().setVisible(false);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {

    }

}
