/*
 * Opens the properties dialog for the project's main data store after checking that its database
 * type is supported. The update step takes the icon from the main database properties and falls
 * back to a generic data store icon. The action is offered in the main menu and in action search
 * only for core projects.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.UnsupportedDataStoreNotification;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.pm.datastore.MainDataStorePropertiesDialog;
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
        // The base update runs first, so this method only adjusts the icon on top of the state it
        // set.
        super.update(e);

        Project project = e.getProject();
        Presentation presentation = e.getPresentation();

        // Without a project, or in dumb mode while indexing, the project model is not read; a
        // default icon is set only when none is present, so an icon from an earlier update is
        // kept.
        if (project == null || DumbService.isDumb(project)) {
            if (presentation.getIcon() == null)
                presentation.setIcon(CubaIcons.Menu.DataStores);
            return;
        }

        StudioProject cubaProject = StudioProject.getInstance(project);
        Icon icon = CubaUiUtil.getDbPropertiesIcon(cubaProject.getMainDbProperties());
        // The fallback differs from the dumb-mode branch: here Tree.DataStores is used when no
        // icon matches the database properties.
        presentation.setIcon(icon == null ? CubaIcons.Tree.DataStores : icon);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        StudioProject cubaProject = StudioProject.getInstance(project);
        // The cast requires the main data store to be a MainDataStore; any other type throws
        // ClassCastException.
        MainDataStore mainDataStore = (MainDataStore) cubaProject.getMainDataStore();

        if (!UnsupportedDataStoreNotification.isValidDbType(project, mainDataStore))
            return;

        MainDataStorePropertiesDialog dialog = new MainDataStorePropertiesDialog(project, mainDataStore, false);
        dialog.show();
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        return StudioProject.getInstance(project).isCore();
    }

    @Override
    protected boolean isEnabledInActionSearch(@NotNull AnActionEvent e, @NotNull Project project) {
        // Action search follows the main-menu rule, so it too is limited to core projects.
        return isEnabledInMainMenu(e, project);
    }
}
