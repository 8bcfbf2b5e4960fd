/*
 * Opens the main data store properties dialog from the IDE menus. Its update step shows the icon
 * derived from the project's main database properties, or the default data-store icon when no
 * project is open, indexing is running, or no icon is derived. In the main menu and in action
 * search it is enabled exactly when the project reports isCore.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.pm.MainDataStorePropertiesDialog;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class EditMainDataStoreAction extends CubaProjectAction {

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
        Project project = e.getProject();
        Presentation presentation = e.getPresentation();

        // While indexing, the project model is not queried, and an icon is set only if none is
        // present, so an icon chosen by an earlier update stays.
        if (project == null || DumbService.isDumb(project)) {
            if (presentation.getIcon() == null) {
                presentation.setIcon(CubaIcons.Tree.DataStores);
            }
        } else {
            StudioProject studioProject = StudioProject.getInstance(project);

            Icon icon = CubaUiUtil.getDbPropertiesIcon(studioProject.getMainDbProperties());
            // A null from getDbPropertiesIcon falls back to the default icon, so the presentation
            // always ends up with an icon here.
            presentation.setIcon(icon == null ? CubaIcons.Tree.DataStores : icon);
        }
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        new MainDataStorePropertiesDialog(project).show();
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        return StudioProject.getInstance(project).isCore();
    }

    @Override
    protected boolean isEnabledInActionSearch(@NotNull AnActionEvent e, @NotNull Project project) {
        return isEnabledInMainMenu(e, project);
    }
}
