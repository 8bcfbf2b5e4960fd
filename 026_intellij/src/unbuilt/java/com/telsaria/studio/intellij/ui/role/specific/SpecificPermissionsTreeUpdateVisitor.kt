/*
 * Rebuilds a permissions tree by walking a permission config, reusing nodes from a previous build
 * whose id and config match. Each category or permission is keyed by a NodeId of its id plus its
 * own config, or the traversal config when it has none. A stack of category keys records nesting,
 * so visitCategory and exitCategory calls must come in balanced pairs. Each node is moved under
 * the current category's node or the root, with model events fired, and then registered in the
 * model's maps; a key already registered is skipped.
 */
package com.telsaria.studio.intellij.ui.role.specific

import com.telsaria.studio.backend.model.specificpermission.SpecificPermission
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionCategory
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionConfig
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionVisitor
import com.telsaria.studio.intellij.ui.role.specific.SpecificPermissionsTreeModel.CategoryNode
import com.telsaria.studio.intellij.ui.role.specific.SpecificPermissionsTreeModel.PermissionNode

import javax.swing.tree.DefaultMutableTreeNode

class SpecificPermissionsTreeUpdateVisitor(
    private val traverseConfig: SpecificPermissionConfig,
    private val model: SpecificPermissionsTreeModel,
    private val oldCategories: LinkedHashMap<NodeId, CategoryNode>,
    private val root: DefaultMutableTreeNode,
    private val oldPermissions: LinkedHashMap<NodeId, PermissionNode>,
) : SpecificPermissionVisitor() {

    /**
     * Keys of the enclosing categories, innermost last; an anonymous category pushes a copy of its
     * parent's key.
     */
    val categoryStack: MutableList<NodeId> = mutableListOf()

    val currentCategory: NodeId?
        get() = categoryStack.lastOrNull()

    override fun visitCategory(category: SpecificPermissionCategory) {
        val categoryId = category.id
        if (categoryId == null) {
            // Anonymous category: repeat the parent so that exitCategory stays balanced
            val currentParentCategoryId = categoryStack.lastOrNull()
            if (currentParentCategoryId != null) {
                categoryStack += currentParentCategoryId
            }
            return
        }

        val config = category.config ?: traverseConfig
        val categoryNodeId = NodeId(
            id = categoryId,
            config = config,
        )

        categoryStack.add(categoryNodeId)

        // The key is pushed before this check, so children of a repeated category still nest under
        // the node registered first.
        if (categoryNodeId in model.categories) {
            return
        }

        val categoryNode = oldCategories[categoryNodeId]
                ?: CategoryNode(model, categoryId, config)

        // Move category node in the tree
        val newParentCategoryId = categoryStack.getOrNull(categoryStack.lastIndex - 1)
        val newParentNode = if (newParentCategoryId != null) {
            val newParent = model.categories[newParentCategoryId] ?: root
            newParent
        } else {
            root
        }
        val currentParent = categoryNode.parent

        if (newParentNode != currentParent) {
            if (currentParent != null) {
                model.removeNodeFromParent(categoryNode)
            }
            newParentNode.add(categoryNode)

            // add appends, so the new child's index is childCount - 1. For example, it is 2 when
            // the parent now holds three children.
            model.nodesWereInserted(
                newParentNode,
                intArrayOf(newParentNode.childCount - 1),
            )
            model.nodeStructureChanged(newParentNode)
        }

        model.categories[categoryNodeId] = categoryNode
    }

    override fun exitCategory() {
        // An anonymous category at top level pushes nothing, so its exit may find an empty stack;
        // this guard makes that pop a no-op.
        categoryStack.lastIndex.takeIf { it >= 0 }?.let {
            categoryStack.removeAt(it)
        }
    }

    override fun visitPermission(permission: SpecificPermission) {
        val config = permission.config ?: traverseConfig
        // Permissions without an id are not placed in the tree.
        val permissionId = permission.id ?: return

        val permissionNodeId = NodeId(
            id = permissionId,
            config = config,
        )

        if (permissionNodeId in model.permissions) {
            return
        }

        val permissionNode = oldPermissions[permissionNodeId]
                ?: PermissionNode(model, permissionId, config)

        // Move permission node
        val newParentCategoryId = currentCategory
        // A category key that was never registered also falls back to root.
        val newParentNode = newParentCategoryId?.let { model.categories[it] } ?: root
        val currentParent = permissionNode.parent

        if (newParentNode != currentParent) {
            if (currentParent != null) {
                model.removeNodeFromParent(permissionNode)
            }
            newParentNode.add(permissionNode)

            model.nodesWereInserted(
                newParentNode,
                intArrayOf(newParentNode.childCount - 1),
            )
            model.nodeStructureChanged(newParentNode)
        }

        model.permissions[permissionNodeId] = permissionNode
    }
}
