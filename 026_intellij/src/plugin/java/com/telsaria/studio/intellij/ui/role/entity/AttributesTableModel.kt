/*
 * Table model for attribute access rows with three columns: the attribute name, then View and
 * Modify boolean columns that read and write each row's view and modify fields. Modify cells are
 * locked on rows flagged readOnly, and the base class decides editability for every other cell.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.telsaria.studio.backend.msg.RoleResourceBundle
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel

class AttributesTableModel : CubaAbstractTableModel<AttributeAccess>() {

    init {
        init()
    }

    override fun createColumnMetaInfo(): MutableList<ColumnMetaInfo<AttributeAccess, *>> {
        return mutableListOf(
                ColumnMetaInfo(RoleResourceBundle.message("EntityPermissionEditor.AttributesPanel.AttributesPanel.Attribute"),
                        { it.name }, String::class.java),
                EditableColumnMetaInfo(RoleResourceBundle.message("EntityPermissionEditor.AttributesPanel.AttributesPanel.View"),
                        { it.view }, { access, value -> access.view = value }, Boolean::class.javaObjectType),
                EditableColumnMetaInfo(RoleResourceBundle.message("EntityPermissionEditor.AttributesPanel.AttributesPanel.Modify"),
                        { it.modify }, { access, value -> access.modify = value }, Boolean::class.javaObjectType)
        )
    }

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
        // Index 2 is the Modify column, following the order built in createColumnMetaInfo, so
        // reordering those columns means changing this index too.
        return if (columnIndex == 2) {
            !data[rowIndex].readOnly
        } else {
            super.isCellEditable(rowIndex, columnIndex)
        }
    }
}
