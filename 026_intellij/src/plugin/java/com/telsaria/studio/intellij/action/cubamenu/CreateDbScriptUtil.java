/*
 * Helpers shared by the create-script actions that map tree selections and directories to
 * relational data stores. findDataStoreByDir climbs to the nearest init or update directory and
 * maps that directory's name to a store. isEnabledInCubaTree requires a selected node under an
 * accepted data store section. Its init flag chooses between init and update directories, and
 * between creatable and updatable DDL types.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;

import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateDbScriptUtil {
    @Nullable
    public static RdbmsStore findDataStoreByDir(@NotNull PsiDirectory directory) {
        PsiDirectory scriptOwnerDir = findScriptOwnerDir(directory);

        if (scriptOwnerDir == null) {
            return null;
        }
        // the part after "_" names an additional store; without it the scripts belong to the main store
        // String.indexOf for StringUtil.substringAfter (null without "_"), which kotlin-compiler's StringUtil lacks
        String dirName = scriptOwnerDir.getName();
        // Only the first "_" splits the name, so a name such as "x_Orders_2" yields the suffix
        // "Orders_2".
        String suffix = dirName.contains("_") ? dirName.substring(dirName.indexOf('_') + 1) : null;
        StudioProject studioProject = StudioProject.getInstance(directory.getProject());
        if (suffix == null) {
            return studioProject.getMainDataStore();
        } else {
            // Matching ignores case, so the suffix "orders" finds a store named "Orders"; the
            // first match wins, and no match gives null.
            return StreamEx.of(RdbmsStore.getAllRdbms(studioProject))
                           .findFirst(store -> suffix.equalsIgnoreCase(store.getName()))
                           .orElse(null);
        }
    }

    // walks up from the given directory to the nearest init or update scripts directory
    @Nullable
    private static PsiDirectory findScriptOwnerDir(@Nullable PsiDirectory directory) {
        if (directory == null) {
            return null;
        }
        String name = directory.getName();
        if (DdlLoader.isInitDir(name) || DdlLoader.isUpdateDir(name)) {
            return directory;
        }
        PsiDirectory parent = directory.getParent();
        // Reaching the top of the tree without a match returns null.
        return parent == null ? null : findScriptOwnerDir(parent);
    }

    public static boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project, boolean init) {
        // Only the first selected node is examined, even when several are selected.
        AbstractTreeNode selectedTreeNode = CubaActionUtil.getSelectedTreeNodesStream(e).findFirst().orElse(null);
        if (selectedTreeNode == null) {
            return false;
        }

        DataStoreSection dataStoreSection = CubaActionUtil.findParentOfType(selectedTreeNode, DataStoreSection.class);
        // Fails early when no DataStoreSection is found or when checkDataStore rejects its store.
        if (dataStoreSection == null || !checkDataStore(project, dataStoreSection.getDataStore(), init)) {
            return false;
        }
        Predicate<AbstractTreeNode> initOrUpdateDir = abstractTreeNode -> init
                ? DdlLoader.isInitDir(abstractTreeNode.getName())
                : DdlLoader.isUpdateDir(abstractTreeNode.getName());
        // Besides the store node itself, the action is enabled when a parent or a selected node is
        // named as an init directory (init true) or an update directory (init false).
        return selectedTreeNode instanceof DataStoreSection
                || CubaActionUtil.hasSpecifiedParent(e, AbstractTreeNode.class, initOrUpdateDir)
                || CubaActionUtil.checkSpecifySelectedNodes(e, AbstractTreeNode.class, initOrUpdateDir);
    }

    private static boolean checkDataStore(@NotNull Project project, @Nullable DataStore dataStore, boolean init) {
        // Lets a MainDataStore through, and other RdbmsStore instances only when platform_7_2_plus
        // holds; anything else, null included, returns false before the casts.
        if (!(dataStore instanceof MainDataStore ||
                dataStore instanceof RdbmsStore && PlatformVersion.platform_7_2_plus(project))) {
            return false;
        }
        // For init, asks whether the store's DDL type allows creation; for update, whether it
        // allows updates.
        return init
                ? ((RdbmsStore) dataStore).getGenerateDdlType().isCreatable()
                : ((RdbmsStore) dataStore).getGenerateDdlType().isUpdatable();
    }
}
