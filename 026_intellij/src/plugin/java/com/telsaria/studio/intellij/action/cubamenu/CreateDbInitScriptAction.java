/*
 * Creates an empty database init script for a relational data store. The store comes from a single
 * selected data store node in the tree or, failing that, from the directory the IDE view points
 * at, resolved through CreateDbScriptUtil. The dialog receives the names of the store's existing
 * init scripts, and the chosen name is saved through DdlLoader.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.FileDbScript;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.dbupdate.CreateScriptDialog;
import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class CreateDbInitScriptAction extends CubaProjectAction {

    @Override
    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent e, @NotNull ActionPlace actionPlace) {
        // One flag drives both enabled and visible, so the action vanishes where it does not
        // apply.
        return e.getPresentation()::setEnabledAndVisible;
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        return isEnabledInCubaTree(e, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Passing true makes the shared check look at init directories and require a store whose
        // DDL type is creatable.
        return CreateDbScriptUtil.isEnabledInCubaTree(e, project, true);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        List<?> nodes = CubaActionUtil.getSelectedTreeNodesStream(e).toList();
        RdbmsStore store = null;
        // A store node counts only when it is the sole selection; a store that is not an
        // RdbmsStore leaves store null, and the action ends below.
        if (nodes.size() == 1 && nodes.get(0) instanceof DataStoreSection) {
            DataStoreSection dataStoreSection = (DataStoreSection) nodes.get(0);
            if (dataStoreSection == null) {
                return;
            }
            DataStore dataStore = dataStoreSection.getDataStore();
            store = dataStore instanceof RdbmsStore ? (RdbmsStore) dataStore : null;
        } else {
            IdeView ideView = e.getData(LangDataKeys.IDE_VIEW);
            PsiDirectory directory = null;
            if (ideView != null) {
                // getOrChooseDirectory may return null, which ends the action.
                directory = ideView.getOrChooseDirectory();
            }

            if (directory == null) {
                return;
            }
            store = CreateDbScriptUtil.findDataStoreByDir(directory);
        }

        if (store == null) {
            return;
        }
        DdlLoader loader = DdlLoader.getInstance(project);
        // Collects the names of existing scripts in the store's init path, so the dialog sees
        // which names are already used.
        Set<String> includedScriptNames = StreamEx.of(loader.getExistingScripts(loader.getDbInitScriptsPath(store)))
                                                  .map(FileDbScript::getName)
                                                  .toSet();
        CreateScriptDialog dlg = new CreateScriptDialog(project, includedScriptNames, CreateScriptDialog.ScriptType.init,
                                                        true);
        dlg.show();
        if (dlg.isOK()) {
            // The script is written with empty content; only its name comes from the dialog.
            loader.saveInitScript(store, dlg.getScriptName(), "");
        }
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
