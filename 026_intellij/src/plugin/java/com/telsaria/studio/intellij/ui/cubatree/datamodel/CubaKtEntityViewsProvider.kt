/*
 * Rewrites project-view children so that Kotlin entity classes get their views listed under them.
 * On a level that contains stock Kotlin class nodes that expand on double-click, entity classes
 * are swapped for CubaKtClassOrObjectTreeNode. When such a swapped node is later expanded, this
 * provider is called again with it as the parent and appends one CubaEntityViewTreeNode for each
 * view that ViewSearch finds.
 */
package com.telsaria.studio.intellij.ui.cubatree.datamodel

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.view.indexing.ViewSearch
import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport
import org.jetbrains.kotlin.idea.projectView.KtClassOrObjectTreeNode

class CubaKtEntityViewsProvider(private val project: Project) : TreeStructureProvider {

    private val viewSearch = ViewSearch.getInstance(project)
    private val kotlinAsJavaSupport = KotlinAsJavaSupport.getInstance(project)

    override fun modify(parent: AbstractTreeNode<*>, children: Collection<AbstractTreeNode<*>>,
                        settings: ViewSettings): Collection<AbstractTreeNode<*>> {


        if (parent is CubaKtClassOrObjectTreeNode) {
            val ktClssorObject = parent.value
            val psiClass = kotlinAsJavaSupport.getLightClass(ktClssorObject)
            // Entity detection and view lookup both use the Java light class of the declaration.
            if (MetadataUtil.isEntity(psiClass)) {
                val views = viewSearch.getAllViews(psiClass)
                val viewNodes = views.map { CubaEntityViewTreeNode(project, it, settings) }

                if (viewNodes.isNotEmpty()) {
                    // Structural children keep their order and views follow them, so two nested
                    // classes and three views give five entries.
                    val result = ArrayList<AbstractTreeNode<*>>(children.size + viewNodes.size)
                    result.addAll(children)
                    result.addAll(viewNodes)
                    return result
                }
            }
        }

        // Without at least one stock Kotlin class node, the list is returned unchanged, and
        // non-entity nodes pass through as they are.
        if (children.any { it is KtClassOrObjectTreeNode && it.expandOnDoubleClick()}) {
            return children.map {
                if (it is KtClassOrObjectTreeNode && MetadataUtil.isEntity(kotlinAsJavaSupport.getLightClass(it.value))) {
                    CubaKtClassOrObjectTreeNode(project, it.value, it.settings)
                } else it
            }
        }


        return children
    }
}
