/*
 * Serves as the base for named, weighted sections in a custom project view tree. The constructor
 * sets the display name and an optional icon. getWeight returns the fixed weight used to order
 * sibling sections. contains() times containsImpl, logs the time at debug level, and reports false
 * when the index is not ready. By default, containsImpl matches this node's own virtual file and
 * then asks each child node in turn, so the search walks the whole subtree.
 */
package com.telsaria.studio.intellij.ui.cubatree

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.PsiFileNode
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

import javax.swing.Icon

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

import org.jetbrains.annotations.Contract

abstract class CubaSection @JvmOverloads protected constructor(project: Project, name: String, viewSettings: ViewSettings,
                                                     private val weight: Int, icon: Icon? = null
) : ProjectViewNode<String>(project, name, viewSettings) {
    @JvmField
    protected val dumbService: DumbService = DumbService.getInstance(project)

    init {
        // myName is what update() shows as the node text.
        myName = name
        if (icon != null) {
            getTemplatePresentation().setIcon(icon)
        }
    }

    override fun getWeight(): Int {
        return weight
    }

    /**
     * Only the text is set here. The icon comes from the template presentation set in init.
     */
    override fun update(presentation: PresentationData) {
        presentation.presentableText = myName
    }

    /**
     * @return true if [#getVirtualFile() ] or any of its children contains
     * specified `file`
     */
    override fun contains(file: VirtualFile): Boolean {
        // Both timestamps come from wall-clock milliseconds, so very fast checks log 0ms.
        try {
            val before = System.currentTimeMillis()
            val contains = containsImpl(file)
            val after = System.currentTimeMillis()
            log.debug("[perf] ${this::class.java.simpleName}#contains(VirtualFile). Time: ${after - before}ms")
            return contains
        } catch (e: IndexNotReadyException) {
            log.warn("Index not ready exception during ${this::class.java.simpleName}#contains", e)
            return false
        }
    }

    /**
     * Open so subclasses can replace the recursive walk with a cheaper lookup. Each child's
     * contains goes through its own timing and exception handling when that child is a
     * CubaSection.
     */
    open fun containsImpl(file: VirtualFile): Boolean {
        if (file == getVirtualFile()) {
            return true
        }
        // getChildren may build the child nodes, so this check can cost as much as expanding the
        // section.
        for (childNode in getChildren()) {
            if (childNode is ProjectViewNode<*>) {
                if ((childNode as ProjectViewNode<*>).contains(file)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Every call returns a new node that shares this section's project and view settings.
     */
    @Contract("_ -> new")
    fun createPsiFileNode(psiFile: PsiFile): PsiFileNode {
        return PsiFileNode(myProject, psiFile, settings)
    }

    companion object {
        private val log: Logger = Logger.getInstance(CubaSection::class.java)
    }
}
