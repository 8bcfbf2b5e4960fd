/*
 * Represents one data store as an action node in the project tree. For the main store, it lists
 * ScriptTypeSection children: the database-type directories under each supported script directory
 * of the database directory that DataStoresSection finds. containsImpl answers membership over
 * those same directories. Any other store has no children and contains nothing. In update, the
 * label switches to a localized main-store name.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.cubatree.ActionNode;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.icons.AllIcons;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScopes;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataStoreSection extends ActionNode {
    private StudioProject studioProject;
    private CubaModuleManager moduleManager;
    private SearchHelper searchHelper;
    private DataStore dataStore;
    /**
     * Type id of an RDBMS store, used to pick the script subdirectory with the same name. It is
     * null for other stores, which then match no directory.
     */
    @Nullable private String databaseTypeId;
    /**
     * A counter handed to each created script section as its weight and incremented once per
     * section.
     */
    private int nextSubsectionWeight = 0;

    protected DataStoreSection(final Project project,
                               DataStore dataStore,
                               ViewSettings settings,
                               int weight) {

        // The node starts with the store name and the editDataStore action id; update may later
        // replace the name.
        super(project, dataStore.getName(), settings, weight, "editDataStore");
        studioProject = StudioProject.getInstance(project);
        moduleManager = CubaModuleManager.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);

        this.dataStore = dataStore;
        this.databaseTypeId = dataStore instanceof RdbmsStore ?
                ((RdbmsStore) dataStore).getDbProperties().getType().getId() : null;

        // RDBMS stores take an icon from their database properties and other stores take the data
        // tables icon. A null icon leaves the template icon unset.
        Icon icon = dataStore instanceof RdbmsStore ?
                CubaUiUtil.getDbPropertiesIcon(((RdbmsStore) dataStore).getDbProperties()) :
                AllIcons.Nodes.DataTables;
        if (icon != null) {
            getTemplatePresentation().setIcon(icon);
        }
    }

    @Override
    protected void update(@NotNull PresentationData presentation) {
        // This is recomputed on every update because the main store is read from the project each
        // time, so a change of main store shows on the next refresh.
        myName = isMain() ? CubaTreeBundle.message("Project.datastores.main") : dataStore.getName();
        setValue(myName);

        super.update(presentation);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        if (isMain()) {
            PsiDirectory dbDir = DataStoresSection.getDbDir(searchHelper, moduleManager);

            if (dbDir != null) {
                // For example, if two supported script directories each hold a subdirectory named
                // after the type id, two sections result, built in stream order with consecutive
                // weights.
                return StreamEx.of(dbDir.getSubdirectories())
                        .filter(directory -> DataStoresSection.SUPPORTED_SCRIPTS_TYPES.contains(directory.getName()))
                        .flatMap(directory ->
                                StreamEx.of(directory.getSubdirectories())
                                        .filterBy(PsiDirectory::getName, databaseTypeId)
                                        .map(d -> createScriptTypeSection(directory.getName(), d))
                        )
                        .toImmutableList();
            }
        }

        return Collections.emptyList();
    }

    @Override
    public boolean containsImpl(@NotNull VirtualFile file) {
        PsiDirectory dbDir = DataStoresSection.getDbDir(searchHelper, moduleManager);

        // A missing database directory or a non-main store contains nothing, in line with
        // getChildren returning an empty list for the same cases.
        if (dbDir == null || !isMain()) {
            return false;
        }

        // Only the main store, matching its own children, reports that it contains the files in
        // the script subdirectory named by its databaseTypeId.
        return StreamEx.of(dbDir.getSubdirectories())
                .filter(d -> DataStoresSection.SUPPORTED_SCRIPTS_TYPES.contains(d.getName()))
                .flatMap(d -> StreamEx.of(d.getSubdirectories()).filterBy(PsiDirectory::getName, databaseTypeId))
                .anyMatch(sub -> GlobalSearchScopes.directoryScope(sub, true).accept(file));
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public String getDataStoreName() {
        return dataStore.getName();
    }

    public boolean isMain() {
        // Compares the two stores by name, null-safe through StringUtil.equals.
        return StringUtil.equals(studioProject.getMainDataStore().getName(), dataStore.getName());
    }

    private PsiDirectoryNode createScriptTypeSection(String typeCode, PsiDirectory dir) {
        return new ScriptTypeSection(myProject, typeCode, dir, getSettings(), nextSubsectionWeight++);
    }
}
