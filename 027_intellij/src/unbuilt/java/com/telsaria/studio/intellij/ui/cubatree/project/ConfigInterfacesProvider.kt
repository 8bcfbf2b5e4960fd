/*
 * Replaces the children of a ConfigInterfacesSection with one ConfigInterfaceNode for each
 * inheritor of the section's base config class in the project's production code. Children of any
 * other parent pass through unchanged.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.psi.search.GlobalSearchScopes
import com.intellij.psi.search.searches.ClassInheritorsSearch

class ConfigInterfacesProvider : TreeStructureProvider {
    override fun modify(parent: AbstractTreeNode<*>, children: Collection<AbstractTreeNode<*>>,
                        settings: ViewSettings): Collection<AbstractTreeNode<*>> {
        if (parent !is ConfigInterfacesSection)
            return children

        // Without a project or a base class there is nothing to search, so the incoming children
        // are kept.
        val project = parent.project
                ?: return children
        val baseConfigClass = parent.baseConfigClass
                ?: return children

        val scope = GlobalSearchScopes.projectProductionScope(project)
        // Deep search also finds indirect inheritors, and anonymous classes are excluded.
        return ClassInheritorsSearch.search(baseConfigClass, scope, true, true, false)
                .findAll()
                .mapTo(mutableListOf()) { ConfigInterfaceNode(project, it, parent.settings) }
    }
}
