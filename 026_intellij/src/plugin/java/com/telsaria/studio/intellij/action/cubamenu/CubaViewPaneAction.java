/*
 * Toggles the IDE's Project tool window between the CUBA project view and whichever other view was
 * last active. The action instance keeps that other view's ID between clicks, and the static
 * helpers show the Project tool window before switching its view. The action is disabled
 * everywhere when the project view initializer reports the CUBA tree action as disabled.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPaneInitializer;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CubaViewPaneAction extends CubaProjectAction {
    public static final String ID = "openCubaProjectBrowserAction";

    /**
     * Per-action memory of the view to return to; it starts as the standard "ProjectPane" so the
     * first toggle back has a target.
     */
    private String lastNonCubaPaneId;

    public CubaViewPaneAction() {
        super(CubaIcons.Menu.Project);
        this.lastNonCubaPaneId = "ProjectPane";
    }

    public static void showCubaProjectView(Project project) {
        showProjectView(project, "cubaProjectView");
    }

    public static void showProjectView(Project project, String viewId) {
        ProjectView instance = ProjectView.getInstance(project);
        // The window is found by its fixed ID "Project", which does not change with the IDE language.
        ((ToolWindow) Objects.requireNonNull(ToolWindowManager.getInstance(project)
                .getToolWindow("Project")))
                .show(() ->
                        instance.changeView(viewId));
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ProjectView projectView = ProjectView.getInstance(project);
        String currentViewId = projectView.getCurrentViewId();
        // For example, with "ProjectPane" current, it is remembered and the CUBA view is opened; a
        // second click then finds "cubaProjectView" current and returns to "ProjectPane".
        if (currentViewId != null && !Objects.equals(currentViewId, "cubaProjectView")) {
            lastNonCubaPaneId = currentViewId;
        }
        showProjectView(project, Objects.equals(currentViewId, "cubaProjectView") ? lastNonCubaPaneId : "cubaProjectView");
    }

    @Override
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        CubaProjectViewPaneInitializer projectViewInitializer = CubaProjectViewPaneInitializer.getInstance(project);
        // When the initializer does not enable the CUBA tree action, it is disabled in every
        // place.
        return !projectViewInitializer.isCubaTreeActionEnabled();
    }
}
