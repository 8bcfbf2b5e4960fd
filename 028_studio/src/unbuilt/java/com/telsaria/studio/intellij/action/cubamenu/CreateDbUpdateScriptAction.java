/*
 * Creates a database update script through the element-creation base class. The target directory
 * comes from the DDL loader's update-scripts path, created if needed. createElements asks for a
 * name, passing the existing update names to exclude, saves one empty script and turns the written
 * files into PSI elements for the base class. Visibility follows the same data-store or
 * "update"-node selection rule used for init scripts.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.dbupdate.CreateScriptDialog;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class CreateDbUpdateScriptAction extends CubaElementCreationAction {
    public CreateDbUpdateScriptAction() {
        super("Database update script");
    }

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
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Passes when a data-store node is selected, a selected node has a parent named "update",
        // or the selected nodes match "update" by name.
        return CubaActionUtil.isOneOfNodesSelected(e, DataStoreSection.class,
                DataStoreSection.class
        ) || CubaActionUtil.hasSpecifiedParent(e, AbstractTreeNode.class, node -> Objects.equals(node.getName(), "update"))
                || CubaActionUtil.checkSpecifySelectedNodesBy(e, AbstractTreeNode.class, AbstractTreeNode::getName, "update");
    }

    @Override
    protected CubaModule getCubaModule() {
        return null;
    }

    @NotNull
    @Override
    protected PsiDirectory foundPackageForCreation(@NotNull Project project, AnActionEvent e) {
        DdlLoader ddlLoader = DdlLoader.getInstance(project);

        // getOrCreateDbUpdateScriptsPath ensures the directory exists before PsiManager looks it
        // up.
        PsiDirectory psiDirectory = PsiManager.getInstance(project)
                .findDirectory(ddlLoader.getOrCreateDbUpdateScriptsPath());

        // If PSI still cannot resolve the directory, requireNonNull throws NullPointerException
        // instead of returning null from a @NotNull method.
        return Objects.requireNonNull(psiDirectory);
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project,
                                          @NotNull AnActionEvent e, @NotNull PsiDirectory directory) {
        DdlLoader ddlLoader = DdlLoader.getInstance(project);

        // Names of existing update scripts become the dialog's exclusion set.
        Set<String> excludeFileNames =
                StreamEx.of(ddlLoader.getExistingUpdates())
                        .map(script -> script.getName())
                        .toSet();

        CreateScriptDialog dialog = new CreateScriptDialog(
                project,
                excludeFileNames,
                CreateScriptDialog.ScriptType.update,
                true
        );

        dialog.show();

        if (dialog.isOK()) {
            LocalFileSystem lfs = LocalFileSystem.getInstance();
            PsiManager psiManager = PsiManager.getInstance(project);

            List<File> createdScripts;
            // Reference comparison: foundPackageForCreation resolves the default update directory
            // again, and when the directory given by the base class is a different object its name
            // goes to saveDdlUpdates as an extra argument; otherwise the single-argument overload
            // is used.
            if (foundPackageForCreation(project, e) != directory) {
                // The map holds one entry: the chosen name with empty content.
                createdScripts = ddlLoader.saveDdlUpdates(
                        Collections.singletonMap(dialog.getScriptName(), ""), directory.getName()
                );
            } else {
                createdScripts = ddlLoader.saveDdlUpdates(
                        Collections.singletonMap(dialog.getScriptName(), "")
                );
            }

            // Each written File is refreshed into the virtual file system so a just-created file
            // can be found; files that still resolve to null are dropped before the PSI lookup.
            return StreamEx.of(createdScripts)
                    .map(lfs::refreshAndFindFileByIoFile)
                    .filter(Objects::nonNull)
                    .map(psiManager::findFile)
                    .toArray(PsiElement.class);
        } else {
            // Cancel yields an empty array, so no elements are returned.
            return new PsiElement[0];
        }
    }
}
