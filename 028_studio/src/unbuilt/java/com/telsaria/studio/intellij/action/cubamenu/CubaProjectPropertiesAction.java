/*
 * Opens the CUBA project properties panel from an action carrying the project-properties tree
 * icon, but only once the project has been parsed; otherwise the action does nothing.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.pm.CubaProjectPropertiesPanel;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CubaProjectPropertiesAction extends CubaProjectAction {

    public CubaProjectPropertiesAction() {
        super(CubaIcons.Tree.ProjectProperties);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // Returns before any panel is created while the project is not yet parsed.
        if (!StudioProject.isCubaProjectParsed(project)) return;

        CubaProjectPropertiesPanel cubaProjectPropertiesPanel = new CubaProjectPropertiesPanel(project);
        cubaProjectPropertiesPanel.show();
    }
}
