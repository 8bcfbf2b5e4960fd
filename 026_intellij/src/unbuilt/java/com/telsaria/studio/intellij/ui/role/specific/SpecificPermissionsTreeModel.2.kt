package com.telsaria.studio.intellij.ui.role.specific

import javax.swing.tree.DefaultMutableTreeNode

/**
 * Id breaks ties between equal printable names, so the order stays fixed.
 */
private val categoryComparator = compareBy<SpecificPermissionsTreeModel.CategoryNode> { it.config.printableName }
        .thenBy { it.id }
private val permissionComparator = compareBy<SpecificPermissionsTreeModel.PermissionNode> { it.config.printableName }
        .thenBy { it.id }

// Orders nodes by origin (CUBA module, other module, no module, non-config), then permissions and categories first, then by name
private val nodesComparator = compareBy<DefaultMutableTreeNode> {
    if (it is SpecificPermissionsTreeModel.PermissionConfigNode) {
        when {
            // A missing base module or project gives null rather than true, so such nodes fall
            // through to the next branch.
            it.config.baseModule?.baseProject?.isCuba() == true -> 0
            it.config.baseModule != null -> 1
            else -> 2
        }
    } else {
        // Non-config nodes sort after every config node.
        3
    }
}.thenByDescending { it is SpecificPermissionsTreeModel.PermissionNode }
        .thenByDescending { it is SpecificPermissionsTreeModel.CategoryNode }
        .thenComparator { a, b ->
            when (a) {
                is SpecificPermissionsTreeModel.PermissionNode -> permissionComparator.compare(a, b as? SpecificPermissionsTreeModel.PermissionNode)
                is SpecificPermissionsTreeModel.CategoryNode -> categoryComparator.compare(a, b as? SpecificPermissionsTreeModel.CategoryNode)
                else -> 0
            }
        }
