/*
 * An abstract action group whose final update gates all subclasses. With no project the
 * presentation stays unchanged. During indexing the group is only disabled, and while a sync is
 * running nothing changes. A parsed Cuba project hands off to doUpdate, and any other project
 * hides the group.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class CubaActionGroup extends ActionGroup {

    public CubaActionGroup() {
    }

    public CubaActionGroup(String shortName, boolean popup) {
        super(shortName, popup);
    }

    public CubaActionGroup(String shortName, String description, Icon icon) {
        super(shortName, description, icon);
    }

    @Override
    public final void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        if (DumbService.isDumb(project)) {
            // Only enabled is switched off, so visibility keeps whatever the previous update set.
            e.getPresentation().setEnabled(false);
            return;
        }

        StudioProject cubaProject = StudioProject.getInstance(project);
        // During a sync the presentation is left as it was, avoiding flicker between hidden and
        // shown states.
        if (cubaProject.isSyncInProgress()) {
            return;
        }
        if (cubaProject.isCubaProjectParsed()) {
            // Subclasses overriding doUpdate are responsible for setting both enabled and visible
            // themselves.
            doUpdate(e, project);
        } else {
            e.getPresentation().setEnabledAndVisible(false);
        }
    }

    public void doUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        e.getPresentation().setEnabledAndVisible(true);
    }
}
