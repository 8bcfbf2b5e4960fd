/*
 * Builds and keeps up to date a Swing tree of permission categories and permissions for one role,
 * filled by a visitor walk over each permission config. update reuses nodes from the previous
 * build, keyed by NodeId (id plus config), and moves a node only when its parent changes, firing
 * the matching model events. It then removes nodes that were not seen again and sorts the tree.
 * Permission nodes keep no checked state of their own: they read and write the role's specific
 * permission ids and report each change through the commit listener, so update must run before any
 * node is checked.
 */
package com.telsaria.studio.intellij.ui.role.specific

import com.telsaria.studio.backend.model.specificpermission.SpecificPermission
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionCategory
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionConfig
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionVisitor
import com.telsaria.studio.backend.role.RoleModel
import com.intellij.ui.CheckedTreeNode
import com.intellij.util.ui.tree.TreeUtil
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class SpecificPermissionsTreeModel(private val commitListener: (RoleModel) -> Unit) : DefaultTreeModel(DefaultMutableTreeNode()) {

    override fun getRoot(): DefaultMutableTreeNode {
        return super.getRoot() as DefaultMutableTreeNode
    }

    /**
     * Returns null for ids not placed by the latest update.
     */
    fun getCategoryNode(id: NodeId): CategoryNode? = categories[id]
    fun getPermissionNode(id: NodeId): PermissionNode? = permissions[id]

    private val categories = mutableMapOf<NodeId, CategoryNode>()
    private val permissions = mutableMapOf<NodeId, PermissionNode>()

    val categoryNodes: List<CategoryNode>
        get() = categories.values.toList()

    /**
     * Assigned by update; PermissionNode reads it, so it must be set before any node is rendered
     * or toggled.
     */
    lateinit var roleModel: RoleModel

    fun update(roleModel: RoleModel, specificConfigs: List<SpecificPermissionConfig>) {
        this.roleModel = roleModel

        val root = getRoot()

        // Snapshots of the previous build; entries still left here after all configs are traversed
        // are stale nodes to remove.
        val oldCategories = LinkedHashMap(categories)
        val oldPermissions = LinkedHashMap(permissions)

        categories.clear()
        permissions.clear()

        for (config in specificConfigs) {
            config.traversePermissions(object : SpecificPermissionVisitor() {
                // Only non-null ids are ever pushed; the top is the innermost open category.
                private val categoryStack = mutableListOf<NodeId?>()
                val currentCategory get() = categoryStack.lastOrNull()
                override fun visitCategory(category: SpecificPermissionCategory) {
                    // A category's own config, when present, takes precedence over the config
                    // being traversed, so the NodeId names the config that declares it.
                    val permissionConfig = category.config ?: config

                    val id = category.id
                    if (id == null) {
                        // a category without id keeps the enclosing category, so the matching exitCategory stays balanced
                        val lastCategory = categoryStack.lastOrNull()
                        if (lastCategory != null) {
                            categoryStack.add(lastCategory)
                        }

                        return
                    }

                    // The id is pushed before the duplicate check, so children of a repeated
                    // category still nest under the node already placed.
                    val nodeId = NodeId(id, permissionConfig).also { categoryStack.add(it) }

                    if (categories.keys.contains(nodeId))
                        return

                    val node = oldCategories[nodeId] ?: CategoryNode(id, permissionConfig)
                    // The enclosing category sits one below the top; with a stack of [A, B] the
                    // parent is A's node, and with a single entry getOrNull(-1) yields null, so
                    // the parent is root.
                    val parentNode = categoryStack.getOrNull(categoryStack.lastIndex - 1)
                            ?.let { categories[it] } ?: root
                    // A reused node already under the right parent fires no events; otherwise it
                    // is detached and appended.
                    if (parentNode != node.parent) {
                        if (node.parent != null) {
                            removeNodeFromParent(node)
                        }
                        parentNode.add(node)

                        // add appends, so the new child is the last index; the final sort reorders
                        // the children afterwards.
                        val indices = intArrayOf(parentNode.childCount - 1)
                        nodesWereInserted(parentNode, indices)
                        nodeStructureChanged(parentNode)
                    }

                    categories[nodeId] = node
                }

                override fun exitCategory() {
                    if (categoryStack.lastIndex >= 0) {
                        categoryStack.removeAt(categoryStack.lastIndex)
                    }
                }

                override fun visitPermission(permission: SpecificPermission) {
                    val permissionConfig = permission.config ?: config

                    // Permissions without an id are skipped entirely.
                    val id = permission.id ?: return
                    val nodeId = NodeId(id, permissionConfig)

                    if (permissions.containsKey(nodeId))
                        return

                    val node = oldPermissions[nodeId] ?: PermissionNode(id, permissionConfig)
                    // Permissions attach under the innermost open category, or under root when
                    // none is open.
                    val parentNode = currentCategory?.let { categories[it] } ?: root
                    if (parentNode != node.parent) {
                        if (node.parent != null) {
                            removeNodeFromParent(node)
                        }
                        parentNode.add(node)

                        val indices = intArrayOf(parentNode.childCount - 1)
                        nodesWereInserted(parentNode, indices)
                        nodeStructureChanged(parentNode)
                    }
                    permissions[nodeId] = node
                }
            })

            // Removing the ids placed so far after each config leaves only unmatched nodes in the
            // old maps.
            for (id in categories.keys) {
                oldCategories.remove(id)
            }
            for (id in permissions.keys) {
                oldPermissions.remove(id)
            }
        }

        for (node in oldPermissions.values) {
            removeNodeFromParent(node)
        }

        // nested categories come after their parents, so remove them in reverse order
        for (node in oldCategories.values.reversed()) {
            removeNodeFromParent(node)
        }

        // Sorts the children throughout the tree with nodesComparator, then notifies listeners
        // that the whole tree may have changed.
        TreeUtil.sort(this, nodesComparator)
        nodeStructureChanged(root)
    }

    interface PermissionConfigNode {
        val id: String
        val config: SpecificPermissionConfig

        val nodeId: NodeId
    }

    inner class CategoryNode(override val id: String,
                             override val config: SpecificPermissionConfig)
        : DefaultMutableTreeNode(), PermissionConfigNode {
        /**
         * Looked up in the config on each access; null if the config has no category with this id.
         */
        val category: SpecificPermissionCategory?
            get() = config.findCategory(id)
        /**
         * Equal to the key used for this node in the model's maps.
         */
        override val nodeId = NodeId(id, config)
        override fun getParent(): DefaultMutableTreeNode? {
            return super.getParent() as DefaultMutableTreeNode?
        }

        override fun toString(): String {
            return id
        }
    }

    inner class PermissionNode(override val id: String,
                               override val config: SpecificPermissionConfig) : CheckedTreeNode(), PermissionConfigNode {
        val permission: SpecificPermission?
            get() = config.findPermission(id)
        /**
         * The parent call runs first, then the id is added to or removed from the role, and the
         * whole role model is passed to the commit listener.
         */
        override fun setChecked(checked: Boolean) {
            super.setChecked(checked)
            if (checked) {
                roleModel.specificPermissions += id
            } else {
                roleModel.specificPermissions -= id
            }

            commitListener(roleModel)
        }

        override val nodeId = NodeId(id, config)

        /**
         * Derived from the role, so the checkbox reflects the role model rather than the flag
         * stored by the parent class.
         */
        override fun isChecked(): Boolean {
            return id in roleModel.specificPermissions
        }

        override fun getParent(): DefaultMutableTreeNode? {
            return super.getParent() as DefaultMutableTreeNode?
        }

        override fun toString(): String {
            return id
        }
    }
}

/**
 * Orders categories by their config's printable name, then by id.
 */
private val categoryComparator = compareBy<SpecificPermissionsTreeModel.CategoryNode> { it.config.printableName }
        .thenBy { it.id }
/**
 * Orders permissions the same way; nodesComparator only reaches these after the type checks have
 * already separated the kinds, so both nodes are of the same class when compared.
 */
private val permissionComparator = compareBy<SpecificPermissionsTreeModel.PermissionNode> { it.config.printableName }
        .thenBy { it.id }

// Orders nodes by origin (CUBA module, other module, no module, non-config), then permissions and categories first, then by name
private val nodesComparator = compareBy<DefaultMutableTreeNode> {
    // Example: a node whose config's base module belongs to a project where isCuba() is true ranks
    // 0; a config with any other base module ranks 1.
    if (it is SpecificPermissionsTreeModel.PermissionConfigNode) {
        when {
            it.config.baseModule?.baseProject?.isCuba() == true -> 0
            it.config.baseModule != null -> 1
            else -> 2
        }
    } else {
        // Nodes that carry no config, such as plain tree nodes, sort after every config node.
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
