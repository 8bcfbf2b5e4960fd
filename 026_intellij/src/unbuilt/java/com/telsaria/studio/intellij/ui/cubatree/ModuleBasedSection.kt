/*
 * Builds a tree section from the contents of the content root directories of a fixed set of
 * modules. For each module, the chosen variant (main, test or root) is looked up, and its content
 * roots are wrapped in directory nodes. Those nodes' children become the section's children, so
 * the roots themselves are not shown. When a file filter is given, all directory nodes share one
 * element filter that keeps a directory only if something inside it passes.
 */
package com.telsaria.studio.intellij.ui.cubatree

import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.backend.util.intellij.ModuleType
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.ProjectViewDirectoryHelper
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem
import javax.swing.Icon

abstract class ModuleBasedSection(project: Project,
                                  name: String,
                                  viewSettings: ViewSettings,
                                  weight: Int,
                                  private val fileFilter: PsiFileSystemItemFilter?,
                                  icon:  Icon?,
                                  protected val modules: Array<CubaModule>,
                                  private val moduleType: ModuleType = ModuleType.MAIN)
    : CubaSection(project, name, viewSettings, weight, icon) {

    protected val moduleManager: CubaModuleManager = CubaModuleManager.getInstance(project)
    private val log: Logger = Logger.getInstance(ModuleBasedSection::class.java)
    /**
     * Null when no file filter was given, so directory nodes then show everything; otherwise
     * filterElement wraps fileFilter and adds the directory recursion.
     */
    protected val elementFilter = fileFilter?.let { PsiFileSystemItemFilter { filterElement(it) } }


    /**
     * The vararg arrives as Array<out CubaModule>; the unchecked cast passes it to the primary
     * constructor, leaving moduleType at MAIN.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(project: Project, name: String, viewSettings: ViewSettings, weight: Int, fileFilter: PsiFileSystemItemFilter?, icon: Icon?, vararg modules: CubaModule)
            : this(project, name, viewSettings, weight, fileFilter, icon, modules as Array<CubaModule>)

    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> {
        // mapNotNull skips modules that have no module of the requested variant; for example, a
        // TEST section over two modules where only one has tests shows only that module's content.
        return modules.asSequence().mapNotNull {
            when(moduleType) {
                ModuleType.MAIN -> moduleManager.getModuleMain(it)
                ModuleType.TEST -> moduleManager.getModuleTest(it)
                ModuleType.ROOT -> moduleManager.getModuleRoot(it)
            }
        }
                .flatMap { moduleManager.getContentRootDirs(arrayOf(it)).asSequence() }
                .map { createPsiDirectoryNode(it) }
                .flatMap { it.children.asSequence() }
                .toList()
    }


    protected fun createPsiDirectoryNode(psiDirectory: PsiDirectory) : PsiDirectoryNode {
        return PsiDirectoryNode(myProject, psiDirectory, settings, elementFilter)
    }

    // Descends through empty middle directories until a valid node is found
    protected fun createValidDirectoryNode(psiDirectory: PsiDirectory) : PsiDirectoryNode? {
        val psiDirectoryNode = PsiDirectoryNode(myProject, psiDirectory, settings, elementFilter);

        if (psiDirectoryNode.isValid) {
            return psiDirectoryNode;
        } else if (ProjectViewDirectoryHelper.getInstance(project!!).isEmptyMiddleDirectory(psiDirectory, true)) {
            // The first child is cast to PsiDirectory and checked the same way, and the recursion
            // ends at the first valid node.
            return createValidDirectoryNode(psiDirectory.children[0] as PsiDirectory)
        } else {
            log.warn("Screens directory $psiDirectory isn't valid and will not be shown in cuba tree");
            return null;
        }
    }

    // A directory is shown if any nested item passes the filter (or if it is empty and empty packages are shown)
    private fun filterElement(element: PsiFileSystemItem): Boolean {
        return if (element is PsiDirectory) {
            val children = element.children.filterIsInstance<PsiFileSystemItem>()

            // An empty directory passes only while showEmptyPackages is true; otherwise any() over
            // no children yields false.
            if (!showEmptyPackages() || !children.isEmpty()) {
                children.any { filterElement(it) }
            } else {
                true
            }
        } else fileFilter == null || fileFilter.shouldShow(element)
    }

    /**
     * Overriding this to return false hides directories with no file-system children.
     */
    protected open fun showEmptyPackages() : Boolean {
        return true
    }
}
