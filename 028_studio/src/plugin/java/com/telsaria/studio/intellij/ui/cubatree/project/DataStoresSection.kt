/*
 * Builds the tree section that lists the project's data stores and decides which files belong to
 * it. Each data store from DataStore.getAll becomes a child node. A file belongs to the section
 * when it lies under an "init" or "update" folder inside the core module's db directory. The
 * companion locates that db directory, and containsImpl checks the file against it.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.model.DataStore
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.search.GlobalSearchScopes
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class DataStoresSection(project: Project, settings: ViewSettings) :
        CubaSection(project, CubaTreeBundle.message("Project.datastores.name"), settings, 3, CubaIcons.Tree.DataStores) {
    private val studioProject = StudioProject.getInstance(project)
    private val searchHelper = SearchHelper.getInstance(project)
    private val cubaModuleManager = CubaModuleManager.getInstance(project)

    /**
     * Children keep the order of DataStore.getAll, and each one gets its position i as an
     * argument.
     */
    override fun getChildren(): Collection<DataStoreSection> =
            DataStore.getAll(studioProject).mapIndexed { i, dataStore -> DataStoreSection(myProject, dataStore, settings, i) }

    override fun containsImpl(file: VirtualFile): Boolean {
        // With no db directory this returns false. Only direct subfolders of db named in
        // SUPPORTED_SCRIPTS_TYPES are checked, but the scope includes their nested folders, so
        // db/init/a/x.sql matches while db/other/x.sql does not.
        return getDbDir(searchHelper, cubaModuleManager)?.let { dbDir ->
            dbDir.subdirectories
                    .filter { it.name in SUPPORTED_SCRIPTS_TYPES }
                    .any { GlobalSearchScopes.directoryScope(it, true).accept(file) }
        } ?: false
    }

    companion object {
        private const val DB_FOLDER = "db"

        @JvmStatic
        fun getDbDir(searchHelper: SearchHelper, cubaModuleManager: CubaModuleManager): PsiDirectory? =
                searchHelper.findDirectory(DB_FOLDER, cubaModuleManager.getRootModulesScope(CubaModule.CORE))
                        ?: cubaModuleManager.getModuleRoot(CubaModule.CORE)?.let { moduleRoot ->
                            cubaModuleManager.getContentRootDirs(moduleRoot)
                                    .asSequence()
                                    .flatMap { root -> root.subdirectories.asSequence() }
                                    .firstOrNull { dir -> dir.name == DB_FOLDER }
                        }

        @JvmField
        val SUPPORTED_SCRIPTS_TYPES = setOf("init", "update")
    }
}
