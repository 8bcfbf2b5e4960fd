/*
 * Base for named project-view section nodes. Subclasses supply their children through
 * getChildrenImpl. getChildren stores each result in cachedChildren, which is later searched by
 * contains. When debug logging is on, each build is timed and logged. contains answers false
 * during dumb mode unless a subclass overrides dumbAware to true.
 */
package com.telsaria.studio.intellij.ui.cubatree

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import javax.swing.Icon

abstract class CubaSection : ProjectViewNode<String> {

    companion object {
        private val log = Logger.getInstance(CubaSection::class.java)
    }

    @JvmField
    protected val dumbService: DumbService
    /**
     * Open so a subclass can declare that it can search its children while indexing runs.
     */
    protected open val dumbAware: Boolean = false

    /**
     * Fixed at construction and reported through getWeight as this node's weight in the project
     * view.
     */
    private val weight: Int

    /**
     * JvmOverloads adds a constructor without the icon for Java callers; a null icon leaves the
     * template icon unchanged.
     */
    @JvmOverloads
    protected constructor(project: Project, name: String, viewSettings: ViewSettings, weight: Int, icon: Icon? = null) : super(project, name, viewSettings) {
        this.weight = weight
        this.dumbService = DumbService.getInstance(project)
        this.myName = name
        icon?.let {
            this.templatePresentation.icon = it
        }
    }

    abstract protected fun getChildrenImpl(): Collection<AbstractTreeNode<*>>

    override fun getWeight() = weight

    override fun update(presentation: PresentationData) {
        presentation.setPresentableText(myName)
    }

    /**
     * Replaced on every getChildren call, so it holds only the most recent build.
     */
    private lateinit var cachedChildren: Collection<AbstractTreeNode<*>>

    final override fun getChildren(): Collection<AbstractTreeNode<*>> {
        cachedChildren = if (log.isDebugEnabled) {
            val time = System.currentTimeMillis()
            getChildrenImpl().also {
                val elapsed = System.currentTimeMillis() - time
                log.debug("[perf] ${this::class.simpleName}#getChildren(). Time: ${elapsed}ms")
            }
        } else {
            getChildrenImpl()
        }
        return cachedChildren
    }

    override fun contains(file: VirtualFile): Boolean {
        // Reads the open property once into a local, which shadows it for the checks below.
        val dumbAware = dumbAware
        if (!dumbAware && dumbService.isDumb) {
            return false
        }
        if (!this::cachedChildren.isInitialized) {
            // Reading the property calls getChildren, which fills cachedChildren on first use.
            children
        }
        for (child in cachedChildren) {
            // Only ProjectViewNode children can be asked; any other node type is skipped.
            if (child is ProjectViewNode<*> && child.contains(file)) {
                return true
            }
        }
        return false
    }

    fun createPsiFileNode(psiFile: PsiFile): PsiFileNode {
        return PsiFileNode(myProject, psiFile, settings)
    }
}
