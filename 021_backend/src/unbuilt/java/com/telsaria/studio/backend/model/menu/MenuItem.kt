/*
 * Defines the common shape of a menu tree node, whose type decides which fields matter. toString
 * turns a node into its identifier, preferring id and otherwise a type-specific value. traverse
 * walks the node and its submenus depth first, stopping as soon as the processor returns false,
 * and findNodeRecursive uses that walk to return the first node whose identifier matches. Equality
 * and hashing are delegated to the item's MenuItemType.
 */
package com.telsaria.studio.backend.model.menu

import com.telsaria.studio.backend.model.Param
import com.intellij.util.Processor

abstract class MenuItem {
    val isSeparator get() = type == MenuItemType.SEPARATOR
    val isScreen get() = type == MenuItemType.SCREEN
    val isBean get() = type == MenuItemType.BEAN
    val isClass get() = type == MenuItemType.CLASS
    val isSubMenu get() = type == MenuItemType.MENU
    abstract val type: MenuItemType
    abstract var id: String?
    abstract var description: String?
    abstract var icon: String?
    abstract var styleName: String?
    abstract var shortcut: String?
    abstract var insertBefore: String?
    abstract var insertAfter: String?
    abstract val isBase: Boolean
    abstract val params: List<Param>
    abstract val permissions: List<Permission>
    abstract var screen: String?
    abstract var bean: String?
    abstract var beanMethod: String?
    abstract var fqn: String?
    abstract var openType: OpenType?
    abstract var resizable: Boolean?
    abstract val submenus: List<MenuItem>
    abstract val parent: MenuItem?
    abstract fun copyFrom(item: MenuItem)
    fun getIndex(item: MenuItem): Int {
        return submenus.indexOf(item)
    }

    val itemIdentifier get() = toString()

    override fun toString(): String {
        return when {
            // A blank id is skipped, so a BEAN item with bean b and method m yields b#m, while a
            // screen item with no screen yields an empty string.
            !id.isNullOrBlank() -> id!!
            isSeparator -> "-"
            isBean -> "$bean#${beanMethod}"
            isClass && fqn != null -> fqn!!
            isScreen && screen != null -> screen!!
            else -> ""
        }
    }

    fun traverse(processor: Processor<MenuItem>) {
        traverseInternal(processor)
    }

    private fun traverseInternal(processor: Processor<MenuItem>): Boolean {
        // Parents are visited before children, and a false result is returned through every level,
        // so later siblings are skipped.
        if (!processor.process(this))
            return false
        submenus.forEach { sub ->
            if (!sub.traverseInternal(processor))
                return false
        }
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Instances of different subclasses never compare equal, even when their types match.
        if (javaClass != other?.javaClass) return false
        other as MenuItem
        if (type != other.type) return false
        return type.equals(this, other)
    }

    override fun hashCode(): Int {
        return type.hashCode(this)
    }

    fun findNodeRecursive(nodeId: String?): MenuItem? {
        val result = mutableListOf<MenuItem>()
        // stops the traversal at the first matching node
        traverse(Processor { item ->
            if (item.itemIdentifier == nodeId) {
                result.add(item)
                false
            } else {
                true
            }
        })
        return result.firstOrNull()
    }
}
