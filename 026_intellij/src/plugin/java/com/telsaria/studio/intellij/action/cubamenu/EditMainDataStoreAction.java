/*
 * Adds a menu action that opens the properties dialog for the project's main data store. The
 * update step chooses the action's icon from the main database properties once indexing has
 * finished. The perform step opens the dialog only after the project model has been parsed and the
 * database type passes validation. The action is enabled only for core projects, and action search
 * uses the same rule as the main menu.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.UnsupportedDataStoreNotification;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.CubaIcons.Menu;
import com.telsaria.studio.intellij.CubaIcons.Tree;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.action.ProjectSyncRequired;
import com.telsaria.studio.intellij.ui.pm.datastore.MainDataStorePropertiesDialog;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class EditMainDataStoreAction extends CubaProjectAction implements ProjectSyncRequired {
    @Override
    public void update (@NotNull AnActionEvent e) {
        // The base update runs first, so this override only adjusts the icon on top of the
        // presentation state the base class sets.
        super.update(e);
        Project project = e.getProject();
        Presentation actionPresentation = e.getPresentation();
        // During dumb mode the project model is not queried. An icon computed earlier is kept, and
        // the generic menu icon is set only when no icon exists yet.
        if (project != null && !DumbService.isDumb(project)) {
            Icon icon = CubaUiUtil.getDbPropertiesIcon(StudioProject.getInstance(project).getMainDbProperties());
            // getDbPropertiesIcon may return null, and the tree's data store icon is used in that
            // case.
            actionPresentation.setIcon(icon == null ? Tree.DataStores : icon);
        } else if (actionPresentation.getIcon() == null){
            actionPresentation.setIcon(Menu.DataStores);
        }
    }
    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        if (checkCubaProjectParsed(e, project)) {
            // The cast throws ClassCastException if the main data store is not a MainDataStore.
            MainDataStore mainDataStore = (MainDataStore) StudioProject.getInstance(project).getMainDataStore();
            if (UnsupportedDataStoreNotification.isValidDbType(project, mainDataStore))
                new MainDataStorePropertiesDialog(project, mainDataStore, false).show();
        }
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // Non-core projects get a disabled action.
        return StudioProject.getInstance(project).isCore();
    }

    @Override
    protected boolean isEnabledInActionSearch(@NotNull AnActionEvent e, @NotNull Project project) {
        // Action search delegates to the main-menu rule, so both places stay in step.
        return isEnabledInMainMenu(e, project);
    }
}
