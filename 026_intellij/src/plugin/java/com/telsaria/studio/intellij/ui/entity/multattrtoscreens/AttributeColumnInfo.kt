/*
 * Defines one checkbox column per entity attribute, which reads and writes that attribute's entry
 * in a row's map. A row with no entry shows as ticked but cannot be edited. Because commit
 * iterates only the map's entries, such a cell is never appended.
 */
package com.telsaria.studio.intellij.ui.entity.multattrtoscreens

import com.telsaria.studio.backend.model.EntityAttribute
import com.intellij.ui.BooleanTableCellEditor
import com.intellij.ui.BooleanTableCellRenderer
import com.intellij.util.ui.table.TableModelEditor.EditableColumnInfo

internal class AttributeColumnInfo(
        val attribute: EntityAttribute
) : EditableColumnInfo<AttributesContainersTableItem, Boolean>(attribute.name) {
    override fun valueOf(item: AttributesContainersTableItem) =
            item.attributes[attribute] ?: true

    override fun setValue(item: AttributesContainersTableItem, value: Boolean) {
        item.attributes[attribute] = value
    }

    override fun getColumnClass(): Class<Boolean> =
            Boolean::class.java

    override fun getRenderer(item: AttributesContainersTableItem?): BooleanTableCellRenderer =
            BooleanTableCellRenderer()

    override fun getEditor(item: AttributesContainersTableItem?): BooleanTableCellEditor =
            BooleanTableCellEditor()

    /**
     * The presence of a map entry, not its value, decides whether the cell accepts edits.
     */
    override fun isCellEditable(item: AttributesContainersTableItem): Boolean =
            item.attributes[attribute] != null
}
