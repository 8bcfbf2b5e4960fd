/*
 * Builds a project-view section from a fixed set of modules and decides which files belong to it.
 * Its children are the content-root directories of each module's main module, wrapped as directory
 * nodes and replaced by their own children. Membership checks first test the modules' search scope
 * and then the optional file filter, which is applied recursively to directories.
 */
package com.telsaria.studio.intellij.ui.cubatree

import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope

import javax.swing.Icon

import one.util.streamex.StreamEx

import org.jetbrains.annotations.Contract

abstract class ModuleBasedSection(
        project: Project,
        name: String,
        viewSettings: ViewSettings?,
        weight: Int,
        private val fileFilter: PsiFileSystemItemFilter?,
        icon: Icon?,
        vararg modules: CubaModule) : CubaSection(project, name, viewSettings!!, weight, icon) {

    private val modulesScope: GlobalSearchScope
    private val psiManager: PsiManager
    val moduleManager: CubaModuleManager
    val modules: Array<CubaModule>

    // A directory is shown when it has no file system children or when any of them passes the filter
    private fun filterElement(element: PsiFileSystemItem): Boolean {
        return if (element is PsiDirectory) {
            val subChildren = element.children.asSequence()
                    .filterIsInstance<PsiFileSystemItem>()
                    .toList()
            // An empty directory counts as shown, so it stays visible even when the filter would
            // reject every file type.
            if (subChildren.isEmpty()) true
            else subChildren.any { filterElement(it) }
        } else {
            // Reached only with a non-null filter: the wrapper below exists only then, and
            // containsImpl checks for null first.
            fileFilter!!.shouldShow(element)
        }
    }

    init {

        this.modulesScope = CubaModuleManager.getInstance(project).getModulesScope(*modules)
        this.psiManager = PsiManager.getInstance(project)
        this.moduleManager = CubaModuleManager.getInstance(project)
        // Spreading the vararg into arrayOf builds a new array for this section.
        this.modules = arrayOf(*modules)
    }

    override fun getChildren(): Collection<AbstractTreeNode<*>> {
        // Modules without a main module are dropped, and the roots are flattened into their
        // children, so a content root never appears as a node of its own.
        return StreamEx.of(*modules)
                .map { moduleManager.getModuleMain(it) }
                .nonNull()
                .flatArray { moduleManager.getContentRootDirs(it) }
                .map { createPsiDirectoryNode(it) }
                .toFlatList { it.children }
    }

    val elementFilter: PsiFileSystemItemFilter? =
            if (fileFilter != null) {
                // With no filter, directory nodes get null and show everything.
                object : PsiFileSystemItemFilter {
                    override fun shouldShow(element: PsiFileSystemItem)
                            = this@ModuleBasedSection.filterElement(element)
                }
            } else null

    override fun containsImpl(file: VirtualFile): Boolean {
        if (!modulesScope.accept(file)) {
            return false
        } else {
            val item = if (file.isDirectory) psiManager.findDirectory(file) else psiManager.findFile(file)
            // A file with no PSI item is reported as not contained.
            return item?.let { fileFilter == null || filterElement(it) } ?: false
        }
    }

    @Contract("_ -> new")
    fun createPsiDirectoryNode(psiDirectory: PsiDirectory): PsiDirectoryNode {
        return PsiDirectoryNode(myProject, psiDirectory, settings, elementFilter)
    }
}
