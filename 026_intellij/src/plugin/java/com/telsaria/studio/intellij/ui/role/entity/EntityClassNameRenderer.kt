/*
 * Renders an Entity cell as its class name, letting the default renderer apply its usual styling.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.telsaria.studio.backend.model.Entity
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

class EntityClassNameRenderer : DefaultTableCellRenderer() {

    override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
        // A null or non-Entity value throws ClassCastException here.
        return super.getTableCellRendererComponent(table, (value as Entity).className, isSelected, hasFocus, row, column)
    }
}
