/*
 * Toggles the project tool window between the CUBA project view and whichever pane was open before
 * it. The action instance keeps the last non-CUBA pane id between calls, starting with the
 * standard project pane, so switching back restores that pane.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPaneInitializer;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.ProjectViewPane;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CubaViewPaneAction extends CubaProjectAction {

    public static final String ID = "openCubaProjectBrowserAction";

    /**
     * This field holds state across calls, so the same action instance has to be reused for the
     * toggle to return to the right pane.
     */
    private String lastNonCubaPaneId = ProjectViewPane.ID;

    public CubaViewPaneAction() {
        super(CubaIcons.Menu.Project);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ProjectView projectView = ProjectView.getInstance(project);
        String id = projectView.getCurrentViewId();
        // Only real non-CUBA ids are recorded, so a null id or the CUBA view never overwrites the
        // remembered pane. For example, from pane X the id X is stored and the CUBA view opens; on
        // the next call the id equals the CUBA view, so X is restored.
        if (id != null && !Objects.equals(id, "cubaProjectView"))
            lastNonCubaPaneId = id;
        // The tool window is found by its fixed ID "Project", which does not change with the IDE language.
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Project");
        //noinspection ConstantConditions
        toolWindow.show(() -> projectView.changeView(Objects.equals(id, "cubaProjectView")
                ? lastNonCubaPaneId
                : "cubaProjectView"));
    }

    @Override
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        // When the initializer reports that CUBA tree actions are off, this returns true and the
        // action is disabled in every place.
        return !CubaProjectViewPaneInitializer.getInstance(project).isCubaTreeActionEnabled();
    }
}
