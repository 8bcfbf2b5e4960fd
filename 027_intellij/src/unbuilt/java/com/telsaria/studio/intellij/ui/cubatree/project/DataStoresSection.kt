/*
 * Builds the data stores section: one DataStoreSection child for each DataStore of the
 * StudioProject. A file belongs to the section when it sits under the init or update folder of the
 * core module's db directory.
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

class DataStoresSection(project: Project, settings: ViewSettings)
    : CubaSection(project, CubaTreeBundle.message("Project.datastores.name"), settings, 3, CubaIcons.Tree.DataStores) {

    companion object {
        private const val DB_FOLDER = "db"

        /**
         * Only db subfolders with these names count in containsImpl. For example, db/update/x.sql
         * matches, while db/other/x.sql does not.
         */
        @JvmField
        val SUPPORTED_SCRIPTS_TYPES = setOf("init", "update")

        /**
         * First looks for a directory named db within the CORE root modules scope. If that finds
         * nothing, it checks the immediate subdirectories of each CORE content root. It returns
         * null when the CORE module has no root or neither lookup finds db.
         */
        @JvmStatic
        fun getDbDir(searchHelper: SearchHelper, cubaModuleManager: CubaModuleManager): PsiDirectory? =
                searchHelper.findDirectory(DB_FOLDER, cubaModuleManager.getRootModulesScope(CubaModule.CORE))
                        ?: cubaModuleManager
                                .getModuleRoot(CubaModule.CORE)
                                ?.let { cubaModuleManager.getContentRootDirs(it) }
                                ?.asSequence()
                                ?.flatMap { it.subdirectories.asSequence() }
                                ?.find { it.name == DB_FOLDER }
    }

    private val studioProject = StudioProject.getInstance(project)
    private val searchHelper = SearchHelper.getInstance(project)
    private val cubaModuleManager = CubaModuleManager.getInstance(project)

    /**
     * The list index becomes each child's weight, so children keep the order that DataStore.getAll
     * returns.
     */
    override fun getChildren(): Collection<DataStoreSection> = DataStore
            .getAll(studioProject)
            .mapIndexed { i, ds -> DataStoreSection(myProject, ds, settings, i) }

    /**
     * The db directory is looked up again on every call rather than cached, so the result follows
     * later changes to the project layout.
     */
    override fun containsImpl(file: VirtualFile): Boolean {
        val dbDir = getDbDir(searchHelper, cubaModuleManager)

        if (dbDir != null) {
            return dbDir
                    .subdirectories
                    .asSequence()
                    .filter { it.name in SUPPORTED_SCRIPTS_TYPES }
                    .any { GlobalSearchScopes.directoryScope(it, true).accept(file) }
        }

        return false
    }
}
