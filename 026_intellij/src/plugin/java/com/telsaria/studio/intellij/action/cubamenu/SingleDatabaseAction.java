/*
 * Base for tree actions that run a database task on one selected data store; subclasses supply the
 * icon, the Gradle task prefix and the work itself. The update step hides the action outside the
 * project tree or on platforms older than 7.2. Otherwise the action is shown for the main store or
 * for a store whose task exists in the core module's Gradle tasks. Running the action finds the
 * same single selected section and hands it to the subclass.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioGradleUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SingleDatabaseAction extends CubaProjectAction {
    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        DataStoreSection dataStoreSection = getDataStoreSection(e);
        // The selection can change between update and run, so it is checked again here.
        if (dataStoreSection == null) return;

        databaseActionPerformed(project, dataStoreSection);
    }

    @Override
    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        Presentation presentation = e.getPresentation();
        if (!(CubaActionUtil.getActionPlace(e) == ActionPlace.CUBA_TREE && PlatformVersion.platform_7_2_plus(project))) {
            presentation.setVisible(false);
            return true;
        }

        DataStoreSection dataStoreSection = getDataStoreSection(e);
        // A non-main store needs a matching core task: with prefix "updateDb" and store name
        // "Reports", the task looked up is "updateDb_reports".
        boolean isVisible = dataStoreSection != null &&
                (dataStoreSection.isMain() ||
                        StudioGradleUtil.getAllGradleTasks(project, CubaModule.CORE).contains(getDbTaskPrefix() + "_" + StringUtil.toLowerCase(dataStoreSection.getDataStoreName())));

        // The icon is set on every update, even when the action ends up hidden.
        presentation.setIcon(getIcon());
        presentation.setVisible(isVisible);

        return true;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Update runs off the UI thread, so the Gradle task lookup above does not block the UI.
        return ActionUpdateThread.BGT;
    }

    protected abstract Icon getIcon();

    protected abstract String getDbTaskPrefix();

    protected abstract void databaseActionPerformed(Project project, DataStoreSection dataStoreSection);

    @Nullable
    private DataStoreSection getDataStoreSection(@NotNull AnActionEvent e) {
        // Null is returned for an empty selection, several nodes, or a single node that is not a
        // DataStoreSection.
        List<?> selectedNodes = CubaActionUtil.getSelectedTreeNodesStream(e).toList();
        if (selectedNodes.size() != 1 || !(selectedNodes.get(0) instanceof DataStoreSection)) return null;

        return (DataStoreSection) selectedNodes.get(0);
    }
}
