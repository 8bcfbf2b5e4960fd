/*
 * Removes the node named "Scratches and Consoles" from the project-level children when the view
 * uses CubaViewSettings with that option on. Any other parent or setting gets the children back
 * unchanged.
 */
package com.telsaria.studio.intellij.ui.cubatree

import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.util.treeView.AbstractTreeNode

import one.util.streamex.StreamEx

class ScratchesConsolesHideProvider : TreeStructureProvider {

    companion object {
        private const val NAME = "Scratches and Consoles"
    }

    override fun modify(parent: AbstractTreeNode<*>, children: Collection<AbstractTreeNode<*>>, settings: ViewSettings): Collection<AbstractTreeNode<*>> {
        return if (settings is CubaViewSettings && settings.isHideScratchesAndConsoles && parent is ProjectViewProjectNode) {
            // A child is removed only when its node value equals that exact name string.
            StreamEx.of(children)
                    .filter { NAME != it.value }
                    .toList()
        } else {
            children
        }
    }
}
