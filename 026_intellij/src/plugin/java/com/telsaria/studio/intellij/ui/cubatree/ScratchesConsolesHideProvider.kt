/*
 * Hides the top-level "Scratches and Consoles" node from the project view when CUBA view settings
 * ask for it. Any other parent or settings type gets its children back unchanged.
 */
package com.telsaria.studio.intellij.ui.cubatree

import com.intellij.ide.projectView.TreeStructureProvider
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.ProjectViewProjectNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import one.util.streamex.StreamEx

class ScratchesConsolesHideProvider : TreeStructureProvider {

    override fun modify(parent: AbstractTreeNode<*>,
                        children: Collection<AbstractTreeNode<*>>,
                        settings: ViewSettings): Collection<AbstractTreeNode<*>> {
        if (settings is CubaViewSettings && settings.isHideScratchesAndConsoles
                && parent is ProjectViewProjectNode) {
            return StreamEx.of(children)
                    .filter{ NAME != it.value }
                    .toList()
        }
        return children
    }

    companion object {

        private const val NAME = "Scratches and Consoles"
    }

}
