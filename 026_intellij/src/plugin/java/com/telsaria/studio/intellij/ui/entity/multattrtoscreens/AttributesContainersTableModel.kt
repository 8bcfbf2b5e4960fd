/*
 * Builds a table with a leading container column and one column per entity attribute, fed by a
 * multimap of attribute to the containers it can go into. The companion functions derive the
 * columns and the rows from the same map before the superclass is constructed. Each row holds a
 * mutable map of attribute to a selected flag, and every flag starts false. setAllSelected
 * rewrites those flags in place and then notifies the table.
 */
package com.telsaria.studio.intellij.ui.entity.multattrtoscreens

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo
import com.telsaria.studio.backend.model.EntityAttribute
import com.intellij.util.containers.MultiMap
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel

class AttributesContainersTableModel(values: MultiMap<EntityAttribute, AttributesContainerInfo>) : ListTableModel<AttributesContainersTableItem>(
        getColumnsInfo(values),
        getTableItems(values)) {
    companion object {
        fun getColumnsInfo(values: MultiMap<EntityAttribute, AttributesContainerInfo>): Array<ColumnInfo<AttributesContainersTableItem, *>> {
            // Columns follow the multimap's key order, so keys [a, b] give columns [container, a,
            // b].
            return sequenceOf(ContainerColumnInfo())
                    .plus(values.keySet().asSequence().map { AttributeColumnInfo(it) })
                    .toList().toTypedArray()
        }

        fun getTableItems(values: MultiMap<EntityAttribute, AttributesContainerInfo>): List<AttributesContainersTableItem> {
            // A LinkedHashMap keeps rows in first-seen container order and merges repeated
            // containers into one row.
            val map = LinkedHashMap<AttributesContainerInfo, AttributesContainersTableItem>()
            values.entrySet().forEach { (attribute, containers) ->
                containers.forEach { container ->
                    when (map.containsKey(container)) {
                        true -> {
                            // A container already seen under another attribute gains this
                            // attribute too; attributes it never appeared with stay absent from
                            // its map rather than being set to false.
                            map[container]!!.attributes[attribute] = false
                        }
                        else -> {
                            map[container] = AttributesContainersTableItem(
                                    container,
                                    mutableMapOf(attribute to false)
                            )
                        }
                    }
                }
            }
            return map.values.toList()
        }
    }

    fun setAllSelected(selected: Boolean) {
        items.forEach { item ->
            item.attributes.entries.forEach { entry ->
                entry.setValue(selected)
            }
        }
        // The flags are changed directly on the items, so this event is what tells the view to
        // refresh.
        fireTableDataChanged()
    }
}
