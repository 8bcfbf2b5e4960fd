/*
 * An action group that is hidden and disabled while the project is indexing or not yet parsed as a
 * Cuba project, and otherwise shown via doUpdate. Its updates run on the event dispatch thread.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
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
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        // With no project in the event, the presentation is left as it was.
        if (project == null) {
            return;
        }
        // Dumb mode and an unparsed project are treated alike: the whole group disappears rather
        // than showing greyed out.
        if (DumbService.isDumb(project) || !StudioProject.isCubaProjectParsed(project)) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        doUpdate(e, project);
    }

    /**
     * Override point, reached only after both checks pass; the default simply enables and shows
     * the group.
     */
    public void doUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        e.getPresentation().setEnabledAndVisible(true);
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
