/*
 * Opens the project properties dialog for the current project once the CUBA project model has been
 * parsed. Implementing ProjectSyncRequired marks the action as one that depends on the project
 * being synchronised.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.action.ProjectSyncRequired;
import com.telsaria.studio.intellij.ui.pm.CubaProjectPropertiesPanel;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CubaProjectPropertiesAction extends CubaProjectAction implements ProjectSyncRequired {

    /**
     * Public identifier under which the action can be referenced.
     */
    public static final String ID = "cubaProjectProperties";

    public CubaProjectPropertiesAction() {
        super(CubaIcons.Menu.ProjectProperties);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // Before parsing finishes there is no model to edit, so the click is ignored.
        if (!StudioProject.isCubaProjectParsed(project)) {
            return;
        }
        CubaProjectPropertiesPanel dialog = new CubaProjectPropertiesPanel(project);
        dialog.show();
    }
}
