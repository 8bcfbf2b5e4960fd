/*
 * Builds a Swing tree of screens for one role, where each screen is a checkbox node and its
 * component permissions sit beneath it as child nodes. update rebuilds the tree from a menu model
 * and two flat screen lists, nests menu screens under their menu parents, groups the flat lists
 * under an Other Screens node, attaches component nodes, and then prunes the tree by the
 * assigned-only flag and the filter text. Check state is read live from the role's screen ids, and
 * checking a screen or changing a permission writes straight into the role model and then calls
 * the commit listener. update must run before any node is rendered, checked or edited.
 */
package com.telsaria.studio.intellij.ui.role.screen

import com.telsaria.studio.backend.model.menu.MenuItem
import com.telsaria.studio.backend.model.menu.MenuItemModel
import com.telsaria.studio.backend.role.RoleModel
import com.telsaria.studio.backend.role.ScreenComponentPermissionModel
import com.intellij.ui.CheckedTreeNode
import com.intellij.util.ui.tree.TreeUtil
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.MutableTreeNode
import javax.swing.tree.TreeNode

/**
 * assignedOnly and filterText are read only by filterNodes, which only update calls, so changes to
 * them take effect on the next update.
 */
class ScreenPermissionsTreeModel(var assignedOnly: Boolean, internal val captionCache: CaptionCache) : DefaultTreeModel(DefaultMutableTreeNode("<root>")) {
    var filterText: String = ""

    /**
     * Both are set by update; rendering, checking or changing a permission before the first update
     * throws because these lateinit fields are still unset.
     */
    private lateinit var commitListener: () -> Unit
    private lateinit var roleModel: RoleModel

    /**
     * The grouping node is reused across updates and attached to the root only while there are
     * other screens to show.
     */
    private val otherScreensNode = object : DefaultMutableTreeNode() {
        override fun toString(): String {
            return "Other Screens"
        }
    }

    /**
     * Maps each screen id to the node built for it in the latest update; addComponent looks
     * screens up here.
     */
    private val screenNodes = mutableMapOf<String, ScreenNode>()

    fun update(menuModel: MenuItemModel?, otherProjectScreens: List<String>, otherBaseScreens: List<String>, roleModel: RoleModel, commitListener: () -> Unit) {
        this.commitListener = commitListener
        this.roleModel = roleModel

        // Indexes the role's permission records by screen id; if two records share an id, the
        // later one wins.
        val componentPermissions = roleModel.screenComponentPermissions.map { it.screenId to it }.toMap()

        // Detaches every root child, Other Screens included, so the menu part of the tree is
        // rebuilt from scratch.
        getRoot().removeAllChildren()
        nodeStructureChanged(getRoot())

        val checkedScreens = mutableMapOf<String, ScreenNode>()

        screenNodes.clear()
        menuModel?.traverse { menuItem ->

            val screenId = if (menuItem != null && (menuItem.isScreen || menuItem.isSubMenu)) {
                // An identifier already registered in this pass yields null, so only the first
                // menu item with a given id gets a node.
                menuItem.itemIdentifier?.takeIf { it !in screenNodes.keys }
            } else null

            // Skips the menu model itself, which the traversal visits as its root.
            if (menuItem != menuModel && screenId != null) {

                val screenNode = updateNode(checkedScreens, screenId)
                screenNode.updateState(menuItem)

                // Items directly under the menu model, or whose parent has no node yet, attach to
                // the tree root; others nest under their parent's node, found by the parent's id.
                val parentId = menuItem.parent?.takeIf { it != menuModel }?.id
                val parentNode = parentId?.let { screenNodes[parentId] } ?: getRoot()
                checkParent(screenNode, parentNode)

                screenNodes[screenId] = screenNode

                componentPermissions[screenId]?.let { permissionModel ->
                    updateComponentPermissions(screenNode, permissionModel)
                }
            }
            true
        }

        // Project screens come first in the combined list. A screen id that is also in the menu
        // gets a new node here, which replaces the menu node in screenNodes.
        val otherScreens = otherProjectScreens + otherBaseScreens

        if (otherScreens.isEmpty()) {
            if (otherScreensNode.parent != null) {
                removeNodeFromParent(otherScreensNode)
            }
        } else {
            if (otherScreensNode.parent == null) {
                insertNodeInto(otherScreensNode, getRoot(), getRoot().childCount)
            }
        }

        // toList copies the children first, so removing them does not disturb the walk.
        otherScreensNode.children().toList().forEach { removeNodeFromParent(it as MutableTreeNode) }

        otherScreens.forEach { screenId ->
            val screenNode = updateNode(checkedScreens, screenId)

            checkParent(screenNode, otherScreensNode)

            screenNodes[screenId] = screenNode

            componentPermissions[screenId]?.let { permissionModel ->
                updateComponentPermissions(screenNode, permissionModel)
            }
        }

        // Keeps only the checkedScreens entries whose ids were unused in this pass and detaches
        // those nodes.
        screenNodes.keys.forEach { checkedScreens.remove(it) }

        checkedScreens.values.forEach { removeNodeFromParent(it) }

        // project screens first, then base screens, each group by id ignoring case
        val comparator = compareBy<DefaultMutableTreeNode> { !otherProjectScreens.contains((it as ScreenNode).id) }
                .thenBy { (it as ScreenNode).id.toLowerCase() }

        // The first key is false for project screens, and false sorts before true. Example:
        // project [b] and base [A, c] give b, A, c, because A and c compare as a and c.
        TreeUtil.sortChildren(otherScreensNode, comparator)

        nodeStructureChanged(otherScreensNode)

        // Pruning runs last, after the component children exist, so a screen with component nodes
        // counts as having children.
        filterNodes()
    }

    /**
     * Walks each top-level screen subtree and the Other Screens group and removes screens that
     * fail the filters. With assignedOnly, an unchecked screen with no children is removed. With
     * filter text, a screen whose id lacks the text (ignoring case) is removed unless it is a
     * submenu that still has children. Example: filter ord keeps order-list, removes users, and
     * keeps submenu sales only while one of its children survives.
     */
    private fun filterNodes() {
        // getChildren copies the children first, so removals do not shift the indices being
        // walked.
        root.getChildren().forEach {
            if (it is ScreenNode) {
                // traverse visits children before their parent, so a parent whose children were
                // all removed is then a leaf and can be removed too.
                it.traverse { screenNode ->
                    if (assignedOnly && screenNode.childCount == 0 && !screenNode.isChecked) {
                        removeNodeFromParent(screenNode)
                    } else if (filterText.isNotEmpty()) {
                        if (!screenNode.id.toLowerCase().contains(filterText.toLowerCase()) && (screenNode.childCount == 0 || !screenNode.isMenu)) {
                            removeNodeFromParent(screenNode)
                        }
                    }
                }
            }
        }
        // Nodes from the flat lists have no menu item, so they are never submenus, and under
        // filter text a non-matching one is always removed.
        otherScreensNode.getChildren().forEach {
            if (it is ScreenNode) {
                it.traverse { screenNode ->
                    if (assignedOnly && screenNode.childCount == 0 && !screenNode.isChecked) {
                        removeNodeFromParent(screenNode)
                    } else if (filterText.isNotEmpty()) {
                        if (!screenNode.id.toLowerCase().contains(filterText.toLowerCase()) && (screenNode.childCount == 0 || !screenNode.isMenu)) {
                            removeNodeFromParent(screenNode)
                        }
                    }
                }
            }
        }

        // Drops the group header once filtering has emptied it.
        if (otherScreensNode.getChildren().isEmpty() && otherScreensNode.parent != null) {
            removeNodeFromParent(otherScreensNode)
        }
    }

    /**
     * Applies only the unchecked-leaf rule of filterNodes, whatever value assignedOnly holds.
     */
    private fun filterUnassigned() {
        root.getChildren().forEach {
            if (it is ScreenNode) {
                it.traverse { screenNode ->
                    if (screenNode.childCount == 0 && !screenNode.isChecked) {
                        removeNodeFromParent(screenNode)
                    }
                }
            }
        }
        otherScreensNode.getChildren().forEach {
            if (it is ScreenNode) {
                it.traverse { screenNode ->
                    if (screenNode.childCount == 0 && !screenNode.isChecked) {
                        removeNodeFromParent(screenNode)
                    }
                }
            }
        }

        if (otherScreensNode.getChildren().isEmpty() && otherScreensNode.parent != null) {
            removeNodeFromParent(otherScreensNode)
        }
    }

    private fun TreeNode.getChildren() =
            (0 until this.childCount).map { this.getChildAt(it) }

    /**
     * Post-order walk: it recurses into ScreenNode children first and then runs action on this
     * node; component children are not visited.
     */
    private fun ScreenNode.traverse(action: (ScreenNode) -> Unit) {
        getChildren().forEach {
            if (it is ScreenNode) it.traverse(action)
        }
        action(this)
    }

    /**
     * The screen id must be in screenNodes, or the !! throws. An existing node for the path is
     * reused, and a node not yet under this screen is recorded and appended. The type is set only
     * after the node is attached, because the setter finds the screen through the parent and
     * writes nothing while there is none.
     */
    fun addComponent(screenId: String, componentPath: String, permissionType: ComponentPermissionType): ComponentNode {
        val parentNode = screenNodes[screenId]!!
        var componentNode = parentNode.componentNodes[componentPath]
        if (componentNode == null) {
            componentNode = ComponentNode(componentPath, permissionType)
        }
        if (componentNode.parent != parentNode) {
            parentNode.componentNodes[componentPath] = componentNode
            insertNodeInto(componentNode, parentNode, parentNode.childCount)
            nodeStructureChanged(parentNode)
        }
        // This goes through the setter, so the role model is updated and commitListener runs even
        // when the type is unchanged.
        componentNode.permissionType = permissionType

        return componentNode
    }

    /**
     * The node must be attached, because its parent supplies the screen id. The path is removed
     * only from the set named by the node's current type. The commit fires only if the screen has
     * a permission record, but the node is detached either way.
     */
    fun removeComponent(node: ComponentNode) {
        val parentNode = node.parent!!
        val screenId = parentNode.id
        val componentPath = node.path
        val permissionType = node.permissionType
        val permissionModel = roleModel.screenComponentPermissions.firstOrNull { it.screenId == screenId }
        if (permissionModel != null) {
            when (permissionType) {
                ComponentPermissionType.Modify -> permissionModel.modify -= componentPath
                ComponentPermissionType.Deny -> permissionModel.deny -= componentPath
                ComponentPermissionType.View -> permissionModel.view -= componentPath
            }

            commitListener()
        }
        removeNodeFromParent(node)
        nodeStructureChanged(parentNode)
    }

    /**
     * Rebuilds the screen's component map from the record by reusing nodes by path, applying deny,
     * then modify, then view. It then detaches any old node whose path appears in none of the
     * sets.
     */
    private fun updateComponentPermissions(screenNode: ScreenNode, permissionModel: ScreenComponentPermissionModel) {
        val prevComponentNodes = screenNode.componentNodes.toMap()
        screenNode.componentNodes.clear()

        updatePermissions(prevComponentNodes, screenNode, permissionModel.deny, ComponentPermissionType.Deny)
        updatePermissions(prevComponentNodes, screenNode, permissionModel.modify, ComponentPermissionType.Modify)
        updatePermissions(prevComponentNodes, screenNode, permissionModel.view, ComponentPermissionType.View)

        prevComponentNodes.filterKeys { it !in screenNode.componentNodes }.forEach {
            removeNodeFromParent(it.value)
        }
    }

    /**
     * A reused node keeps its current permissionType; only new nodes take the type of the set
     * being applied. A node is inserted only when it has no parent.
     */
    private fun updatePermissions(prevComponentNodes: Map<String, ComponentNode>, screenNode: ScreenNode, permissions: Set<String>, permissionType: ComponentPermissionType) {
        permissions.forEach { componentPath ->
            val componentNode = prevComponentNodes[componentPath] ?: ComponentNode(componentPath, permissionType)
            if (componentNode.parent == null) {
                insertNodeInto(componentNode, screenNode, screenNode.childCount)
                nodeStructureChanged(screenNode)
            }
            screenNode.componentNodes[componentPath] = componentNode
        }
    }

    /**
     * Moves the node only when the parent differs and notifies both the old and the new parent; a
     * node already in place keeps its position.
     */
    private fun checkParent(screenNode: ScreenNode, currentParent: DefaultMutableTreeNode) {
        val prevParent = screenNode.parent
        if (prevParent != currentParent) {
            if (prevParent != null) {
                removeNodeFromParent(screenNode)
                nodeStructureChanged(prevParent)
            }
            insertNodeInto(screenNode, currentParent, currentParent.childCount)
            nodeStructureChanged(currentParent)
        }
    }

    override fun getRoot(): DefaultMutableTreeNode {
        return super.getRoot() as DefaultMutableTreeNode
    }

    /**
     * Checking adds the id and then walks up, checking each ScreenNode ancestor; unchecking
     * removes only this id and leaves ancestors and children unchanged. Example: checking reports
     * under submenu analytics adds both ids.
     */
    internal fun setCheckedRecursive(screenNode: ScreenNode, checked: Boolean) {
        if (checked) {
            roleModel.screenIds = roleModel.screenIds + screenNode.id
            (screenNode.parent as? ScreenNode)?.let {
                setCheckedRecursive(it, checked)
            }
        } else {
            roleModel.screenIds = roleModel.screenIds - screenNode.id
        }
        nodeChanged(screenNode)
    }

    /**
     * Returns the node already held for the id in the given map, or else a new node that is not
     * attached.
     */
    private fun updateNode(checkedScreens: MutableMap<String, ScreenNode>, screenId: String): ScreenNode {
        return checkedScreens[screenId] ?: ScreenNode(screenId)
    }

    /**
     * Checkbox node for one screen; its check state lives in the role model, not in the node.
     */
    inner class ScreenNode(val id: String) : CheckedTreeNode() {
        val componentNodes = mutableMapOf<String, ComponentNode>()

        /**
         * Set only through updateState, which update calls only for menu items, so nodes from the
         * flat lists keep null.
         */
        var menuItem: MenuItem? = null
            private set

        val isMenu: Boolean
            get() = if (menuItem != null) menuItem!!.isSubMenu else false

        fun updateState(menuItem: MenuItem) {
            this.menuItem = menuItem

            captionCache.getScreenCaption(this)
        }

        /**
         * The recursive update runs first, then one commit covers the whole change.
         */
        override fun setChecked(checked: Boolean) {
            setCheckedRecursive(this, checked)
            commitListener()
        }

        /**
         * Reads the role's screen ids on every call, so changing roleModel.screenIds changes each
         * node's state without touching the nodes.
         */
        override fun isChecked(): Boolean {
            return roleModel.screenIds.contains(id)
        }

        override fun toString(): String {
            return id
        }

        override fun getParent(): DefaultMutableTreeNode? {
            return super.getParent() as? DefaultMutableTreeNode
        }
    }

    inner class ComponentNode(var path: String, initialPermissionType: ComponentPermissionType) : DefaultMutableTreeNode() {

        /**
         * The initializer writes the backing field directly, so building a node never touches the
         * role model; only later assignments run the setter.
         */
        var permissionType: ComponentPermissionType = initialPermissionType
            set(value) {
                field = value

                val screenId = getParent()?.id
                if (screenId != null) {
                    // Finds the screen's permission record, or creates an empty one and appends it
                    // to the role.
                    val permissionModel = roleModel.screenComponentPermissions
                            .firstOrNull { it.screenId == screenId }
                            ?: ScreenComponentPermissionModel(screenId).let {
                                roleModel.screenComponentPermissions += it
                                it
                            }

                    // Puts the path into the chosen set and removes it from the other two.
                    // Example: changing table.edit from View to Modify adds it to modify and
                    // removes it from view.
                    when (value) {
                        ComponentPermissionType.Modify -> {
                            permissionModel.modify += path
                            permissionModel.view -= path
                            permissionModel.deny -= path
                        }
                        ComponentPermissionType.Deny -> {
                            permissionModel.deny += path
                            permissionModel.modify -= path
                            permissionModel.view -= path
                        }
                        ComponentPermissionType.View -> {
                            permissionModel.view += path
                            permissionModel.modify -= path
                            permissionModel.deny -= path
                        }
                    }

                    nodeChanged(this)

                    commitListener()
                }
            }

        override fun getParent(): ScreenNode? {
            return super.getParent() as? ScreenNode
        }

        override fun toString(): String {
            return "$path : ${permissionType.name}"
        }
    }

}
