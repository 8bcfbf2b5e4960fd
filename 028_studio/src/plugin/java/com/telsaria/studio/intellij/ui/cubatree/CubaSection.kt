/*
 * Provides a base node for named sections in a project-view tree, keyed by a string. The init
 * block sets the displayed name and an optional icon, and `update` shows that name. `contains`
 * times `containsImpl` and answers false while indexes are not ready. `containsImpl` matches the
 * node's own file or asks each child node in turn. The helpers build PSI file and directory nodes
 * that share this node's project and settings. Directory nodes also take the filter from
 * `getFilter`, which subclasses may override.
 */
package com.telsaria.studio.intellij.ui.cubatree

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import javax.swing.Icon
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import org.jetbrains.annotations.Contract

/**
 * The root class of all sections in CUBA tree view.
 */
abstract class CubaSection @JvmOverloads protected constructor(
        project: Project, name: String, viewSettings: ViewSettings, private val weight: Int, icon: Icon? = null
) : ProjectViewNode<String>(project, name, viewSettings) {

    /**
     * Looked up once per node for this project and left open to subclasses.
     */
    @JvmField
    protected val dumbService: DumbService = DumbService.getInstance(project)

    /**
     * Returns the fixed weight given to the constructor, which the project view can use to order
     * sibling sections.
     */
    override fun getWeight(): Int {
        return weight
    }

    override fun update(presentation: PresentationData) {
        presentation.setPresentableText(myName)
    }

    override fun contains(file: VirtualFile): Boolean {
        // IndexNotReadyException is caught here so the tree gets a plain false instead of a
        // failure.
        try {
            val start = System.currentTimeMillis()
            val contains = containsImpl(file)
            log.debug("[perf] ${this::class.java.simpleName}#contains(VirtualFile). Time: ${System.currentTimeMillis() - start}ms")
            return contains
        } catch (e: IndexNotReadyException) {
            log.warn("Index not ready exception during ${this::class.java.simpleName}#contains", e)
            return false
        }
    }

    /**
     * A non-null file never equals a null virtualFile, so such a section matches only through its
     * children. The search stops at the first child that contains the file.
     */
    open fun containsImpl(file: VirtualFile): Boolean {
        if (file != virtualFile) {
            return children.any { it is ProjectViewNode<*> && it.contains(file) }
        }
        return true
    }

    @Contract("_ -> new")
    fun createPsiFileNode(psiFile: PsiFile): PsiFileNode {
        return PsiFileNode(myProject, psiFile, settings)
    }

    protected fun createPsiDirectoryNode(psiDirectory: PsiDirectory): PsiDirectoryNode {
        // The default null from getFilter passes no filter to the directory node.
        return PsiDirectoryNode(myProject, psiDirectory, settings, getFilter())
    }

    protected open fun getFilter(): PsiFileSystemItemFilter? {
        return null
    }

    /**
     * The icon is set on the template presentation only when one was given.
     */
    init {
        myName = name
        if (icon != null) {
            templatePresentation.setIcon(icon)
        }
    }

    companion object {
        private val log = Logger.getInstance(CubaSection::class.java)
    }
}
