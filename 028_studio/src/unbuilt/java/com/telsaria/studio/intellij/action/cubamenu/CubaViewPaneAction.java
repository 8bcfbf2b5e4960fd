package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPaneInitializer;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Toggles the Project tool window between the CUBA view and the last non-CUBA view.
 */
public class CubaViewPaneAction extends CubaProjectAction {
    public static final String ID = "openCubaProjectBrowserAction";

    /**
     * This fallback is used if the CUBA view is left before any other pane was recorded.
     */
    private String lastNonCubaPaneId = "ProjectPane";

    public CubaViewPaneAction() {
        super(CubaIcons.Tree.Project);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ProjectView projectView = ProjectView.getInstance(project);
        // The current view is stored only when it is not the CUBA view, so toggling back returns
        // to it.
        String viewId = projectView.getCurrentViewId();
        if (!Objects.equals(viewId, "cubaProjectView")) {
            lastNonCubaPaneId = projectView.getCurrentViewId();
        }
        ToolWindowManager manager = ToolWindowManager.getInstance(project);

        // The view changes in the callback, after the window is shown. Starting from
        // "ProjectPane", the first call switches to "cubaProjectView" and the second switches back
        // to "ProjectPane".
        // The window is found by its fixed ID "Project", which does not change with the IDE language.
        manager.getToolWindow("Project").show(() -> {
            projectView.changeView(Objects.equals(viewId, "cubaProjectView")
                    ? lastNonCubaPaneId : "cubaProjectView");
        });
    }

    @Override
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        // The action is disabled in every place while the CUBA tree action is not enabled for this
        // project.
        return !CubaProjectViewPaneInitializer.getInstance(project).isCubaTreeActionEnabled();
    }
}
