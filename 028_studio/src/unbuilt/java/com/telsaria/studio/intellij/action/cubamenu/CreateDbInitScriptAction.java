/*
 * Creates an empty database init script. The action is offered in the CUBA tree and main menu when
 * a data-store node, a node named "init" or a node under such a parent is selected. Running it
 * collects the names of scripts already in the init scripts path, asks for a new name in a dialog
 * and saves a script with empty content.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.FileDbScript;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.dbupdate.CreateScriptDialog;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class CreateDbInitScriptAction extends CubaProjectAction {
    @Override
    protected Consumer<Boolean> getStateApplier(@NotNull AnActionEvent e,
                                                @NotNull ActionPlace actionPlace) {
        // A false state hides the action rather than only disabling it.
        return e.getPresentation()::setEnabledAndVisible;
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        return isEnabledInCubaTree(e, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Never offered from the plain project tree.
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Any one of three tests is enough: a data-store node is selected, a selected node has a
        // parent named "init", or the selected nodes match "init" through getName.
        return CubaActionUtil.isOneOfNodesSelected(e, DataStoreSection.class,
                DataStoreSection.class)
                || CubaActionUtil.hasSpecifiedParent(e, AbstractTreeNode.class, node -> Objects.equals(node.getName(), "init"))
                || CubaActionUtil.checkSpecifySelectedNodesBy(e, AbstractTreeNode.class, AbstractTreeNode::getName, "init");
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        DdlLoader ddlLoader = DdlLoader.getInstance(project);

        // Names of the init scripts already on disk become the exclusion set handed to the dialog.
        Set<String> excludeFileNames =
                StreamEx.of(ddlLoader.getExistingScripts(ddlLoader.getDbInitScriptsPath()))
                        .map(FileDbScript::getName)
                        .toSet();

        CreateScriptDialog dialog = new CreateScriptDialog(
                project,
                excludeFileNames,
                CreateScriptDialog.ScriptType.init,
                true
        );

        dialog.show();

        if (dialog.isOK()) {
            // Runs only after OK; the script is saved under the chosen name with an empty string
            // as its content, and nothing is opened or returned here.
            ddlLoader.saveInitScript(dialog.getScriptName(), "");
        }
    }
}
