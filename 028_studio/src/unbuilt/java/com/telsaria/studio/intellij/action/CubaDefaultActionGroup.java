/*
 * Action group that, like CubaActionGroup, ties its presentation to the Studio project model, but
 * is built on DefaultActionGroup so children can be added to it. Its final update hides and
 * disables the group while the IDE is indexing or before the Cuba project is parsed, and otherwise
 * hands control to doUpdate.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaDefaultActionGroup extends DefaultActionGroup {
    public CubaDefaultActionGroup() {
    }

    public CubaDefaultActionGroup(@Nullable String shortName, boolean popup) {
        super(shortName, popup);
    }

    @Override
    @SuppressWarnings("sign")
    public final void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // Unlike CubaActionGroup, there is no separate check for a running sync; only the dumb
        // state and the parsed flag decide.
        if (DumbService.isDumb(project) || !StudioProject.isCubaProjectParsed(project)) {
            e.getPresentation().setEnabledAndVisible(false);
        } else {
            doUpdate(e, project);
        }
    }

    public void doUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        e.getPresentation().setEnabledAndVisible(true);
    }

    /**
     * @return true if this group should be invisible when it contains no visible children
     */
    public boolean hideIfNoVisibleChildren() {
        return true;
    }
}
