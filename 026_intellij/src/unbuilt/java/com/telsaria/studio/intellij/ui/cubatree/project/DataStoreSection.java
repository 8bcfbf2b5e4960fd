/*
 * Represents one data store as a tree node whose children are that store's database script
 * directories. The core module's db folder is located first. Its init and update subfolders named
 * for this store are then picked, and inside each only the subfolder named after the store's
 * database type id becomes a ScriptTypeSection. contains repeats the same walk to decide whether a
 * file lies under any of those folders. The label and the data store lookup depend on whether this
 * is the main store.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.DataStoreChangedListener;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.ActionNode;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.CubaTreeBundle.message;

public class DataStoreSection extends ActionNode {

    private static final String DB_FOLDER = "db";
    private final StudioProject studioProject;
    private final CubaModuleManager moduleManager;
    private final SearchHelper searchHelper;

    /**
     * Null for stores that are not relational. A directory name never equals null, so filterBy
     * then matches nothing and no script sections or contained files appear.
     */
    @Nullable
    private final String databaseTypeId;
    private final String dataStoreName;
    private final boolean isMain;

    /**
     * Incremented for each script section created, so children get weights 0, 1, 2 in creation
     * order. It is not reset between calls to getChildrenImpl.
     */
    private int nextSubsectionWeight = 0;

    protected DataStoreSection(Project project, DataStore dataStore, ViewSettings settings, int weight) {
        super(project, dataStore.getName(), settings, weight, Studio.getActionId("editDataStore"));
        studioProject = StudioProject.getInstance(project);
        moduleManager = CubaModuleManager.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);

        dataStoreName = dataStore.getName();

        // For a relational store, the database type's id becomes the name of the script subfolder
        // to show.
        databaseTypeId =
                ((dataStore instanceof RdbmsStore) ? ((RdbmsStore) dataStore).getDbProperties().getType().getCubaDbmsId() : null);

        isMain = dataStore instanceof MainDataStore;

        Icon icon =
                dataStore instanceof RdbmsStore ?
                CubaUiUtil.getDbPropertiesIcon(((RdbmsStore) dataStore).getDbProperties()) : CubaIcons.Nodes.DATA_SOURCE;
        // The icon helper may return null; the template presentation then keeps its current icon.
        if (icon != null) {
            super.getTemplatePresentation().setIcon(icon);
        }
    }

    @Override
    protected void update(@NotNull PresentationData presentation) {
        // The main store is labelled with a localized message instead of its own name. The same
        // string is set as the node value before the base class fills the presentation.
        myName = isMain() ? message("Project.datastores.main") : dataStoreName;
        setValue(myName);

        super.update(presentation);
    }

    public String getDataStoreName() {
        return dataStoreName;
    }

    @NotNull
    @Override
    protected Collection<AbstractTreeNode<?>> getChildrenImpl() {
        PsiDirectory dir = getDbDir();

        if (dir == null) {
            return Collections.emptyList();
        }

        List<AbstractTreeNode<?>> result = new ArrayList<>();

        // Keeps only this store's own init and update folders, with names taken from DdlLoader for
        // dataStoreName. From each, only the subfolder named by databaseTypeId becomes a child,
        // tagged with its parent folder's name.
        StreamEx.of(dir.getSubdirectories())
                .filter(directory -> {
                    String name = directory.getName();
                    return DdlLoader.getInitDirName_(dataStoreName).equals(name)
                            || DdlLoader.getUpdateDirName_(dataStoreName).equals(name);
                })
                .flatMap(directory ->
                        StreamEx.of(directory.getSubdirectories())
                                .filterBy(PsiDirectory::getName, databaseTypeId)
                                .map(dir2 -> createScriptTypeSection(directory.getName(), dir2)))
                .forEach(result::
                        add);

        return result;
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
        // In dumb mode the index-based search for the db folder is skipped, and every file is
        // reported as outside this node.
        if (dumbService.isDumb()) {
            return false;
        }

        PsiDirectory dbDir = getDbDir();
        if (dbDir == null) {
            return false;
        }

        // Uses the same folder selection as getChildrenImpl. A file belongs here if it lies
        // anywhere beneath one of the selected type folders, nested subdirectories included.
        return StreamEx.of(dbDir.getSubdirectories())
                .filter(directory -> {
                    String name = directory.getName();
                    return DdlLoader.getInitDirName_(dataStoreName).equals(name)
                            || DdlLoader.getUpdateDirName_(dataStoreName).equals(name);
                })
                .flatMap(directory -> StreamEx.of(directory.getSubdirectories())
                        .filterBy(PsiDirectory::getName, databaseTypeId))
                .anyMatch(directory -> GlobalSearchScopesCore.directoryScope(directory, true).accept(file));
    }

    /**
     * Looks the store up in the project model on every call rather than keeping the constructor's
     * argument. If no non-main store with this name remains, listeners are told the data stores
     * model changed and null is returned, so callers must handle null.
     */
    public DataStore getDataStore() {
        if (isMain()) {
            return studioProject.getMainDataStore();
        } else {
            Optional<DataStore> ds = StreamEx.of(studioProject.getDataStores())
                    .findFirst(dataStore -> Objects.equals(dataStore.getName(), dataStoreName));
            if (ds.isPresent()) {
                return ds.get();
            }

            myProject.getMessageBus()
                    .syncPublisher(DataStoreChangedListener.TOPIC)
                    .onDataStoresModelChanged();

            return null;
        }
    }

    public boolean isMain() {
        return isMain;
    }

    private PsiDirectoryNode createScriptTypeSection(String dirName, PsiDirectory directory) {
        return new ScriptTypeSection(myProject, dirName, directory, getSettings(), nextSubsectionWeight++);
    }

    /**
     * First searches the core root modules' scope for a directory named db. If none is found, it
     * scans the direct subdirectories of the core root module's content roots. Returns null when
     * there is no core root module or no db folder either way.
     */
    @Nullable
    private PsiDirectory getDbDir() {
        GlobalSearchScope globalSearchScope =
                moduleManager.getRootModulesScope(CubaModule.CORE);
        PsiDirectory dbDir = searchHelper.findDirectory(DB_FOLDER, globalSearchScope);
        if (dbDir != null) {
            return dbDir;
        }

        Module coreModule = moduleManager.getModuleRoot(CubaModule.CORE);
        if (coreModule == null) {
            return null;
        }

        return StreamEx.of(moduleManager.getContentRootDirs(coreModule))
                .flatArray(PsiDirectory::getSubdirectories)
                .findFirst(directory -> DB_FOLDER.equals(directory.getName()))
                .orElse(null);
    }
}
