/*
 * Offers a "Database update script" action that, for one relational data store, asks for a script
 * name and writes an empty update script file for it. The store comes from a single selected data
 * store node in the CUBA tree, or else from the target directory. The target directory is the
 * first directory of the IDE view, falling back to the main data store's update scripts folder.
 * The names of the store's existing updates are handed to the naming dialog. Each saved file is
 * refreshed in the virtual file system and returned as a PSI file, so the base creation action
 * receives the new elements.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.FileDbScript;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.dbupdate.CreateScriptDialog;
import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateDbUpdateScriptAction extends CubaElementCreationAction {

    public CreateDbUpdateScriptAction() {
        super("Database update script");
    }

    @Override
    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent e, @NotNull ActionPlace actionPlace) {
        // Enabled and visible are set together, so whenever the action is not available it is also
        // hidden rather than shown greyed out.
        return e.getPresentation()::setEnabledAndVisible;
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // The main menu uses exactly the same check as the CUBA tree.
        return isEnabledInCubaTree(e, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // The action is never offered from the ordinary project tree.
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CreateDbScriptUtil.isEnabledInCubaTree(e, project, false);
    }

    @Nullable
    @Override
    protected CubaModule getCubaModule() {
        return null;
    }

    @NotNull
    @Override
    protected PsiDirectory foundPackageForCreation(@NotNull Project project, @NotNull AnActionEvent actionEvent) {
        // The first directory of the current IDE view wins, and the update scripts folder is used
        // only when there is no view or it has no directories.
        IdeView view = actionEvent.getData(LangDataKeys.IDE_VIEW);
        if (view != null) {
            PsiDirectory[] directories = view.getDirectories();
            if (directories.length > 0) {
                return directories[0];
            }
        }

        // fall back to the update scripts directory of the main data store
        PsiManager psiManager = PsiManager.getInstance(project);
        StudioProject studioProject = StudioProject.getInstance(project);
        // The scripts path is created if absent; requireNonNull throws a NullPointerException if
        // PSI cannot resolve it to a directory.
        return Objects.requireNonNull(psiManager.findDirectory(DdlLoader.getInstance(project).getOrCreateDbUpdateScriptsPath(studioProject.getMainDataStore())));
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent event, @NotNull PsiDirectory directory) {
        // A data store node counts only when it is the sole selection; with zero, several or other
        // nodes the store is looked up from the target directory instead.
        List<?> selectedTreeNodes = CubaActionUtil.getSelectedTreeNodesStream(event).toList();
        RdbmsStore dataStore = null;
        if (selectedTreeNodes.size() == 1 && selectedTreeNodes.get(0) instanceof DataStoreSection) {
            DataStoreSection dataStoreSection = (DataStoreSection) selectedTreeNodes.get(0);
            if (dataStoreSection == null) {
                return PsiElement.EMPTY_ARRAY;
            }
            DataStore sectionDataStore = dataStoreSection.getDataStore();
            // A selected store that is not relational yields null, and so the action creates
            // nothing.
            dataStore = sectionDataStore instanceof RdbmsStore ? (RdbmsStore) sectionDataStore : null;
        } else {
            dataStore = CreateDbScriptUtil.findDataStoreByDir(directory);
        }

        if (dataStore == null) {
            return PsiElement.EMPTY_ARRAY;
        }

        DdlLoader ddlLoader = DdlLoader.getInstance(project);

        // Only script names are collected, as a set, for the dialog; their contents are not needed
        // here.
        Set<String> existingUpdateNames = StreamEx.of(ddlLoader.getExistingUpdates(dataStore))
                .map(FileDbScript::getName)
                .toSet();

        CreateScriptDialog dialog = new CreateScriptDialog(project, existingUpdateNames, CreateScriptDialog.ScriptType.update, true);
        dialog.show();
        // Cancelling the dialog creates no file and returns an empty array.
        if (dialog.isOK()) {
            LocalFileSystem fileManager = LocalFileSystem.getInstance();
            // Files just written to disk are not yet known to the virtual file system, so
            // refreshAndFindFileByIoFile forces a refresh; files still not found are dropped
            // before the PSI lookup.
            PsiManager psiManager = PsiManager.getInstance(project);
            // a directory other than the default one is passed on as the script subdirectory
            return StreamEx.of(foundPackageForCreation(project, event) != directory
                            ? ddlLoader.saveDdlUpdates(dataStore, Collections.singletonMap(dialog.getScriptName(), ""), directory.getName())
                            : ddlLoader.saveDdlUpdates(dataStore, Collections.singletonMap(dialog.getScriptName(), "")))
                    .map(fileManager::refreshAndFindFileByIoFile)
                    .nonNull()
                    .map(psiManager::findFile)
                    .toArray(PsiElement.class);

        } else {
            return PsiElement.EMPTY_ARRAY;
        }
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // The update checks run on the event dispatch thread.
        return ActionUpdateThread.EDT;
    }
}
