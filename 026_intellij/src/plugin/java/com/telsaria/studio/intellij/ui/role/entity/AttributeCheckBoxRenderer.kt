/*
 * Renders a three-state checkbox cell in the attributes table and disables it wherever the panel's
 * attributes table model reports that cell as not editable.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.intellij.profile.codeInspection.ui.table.ThreeStateCheckBoxRenderer
import java.awt.Component
import javax.swing.JTable

class AttributeCheckBoxRenderer(private val panel: RoleEntityPermissionsPanel) : ThreeStateCheckBoxRenderer() {

    override fun getTableCellRendererComponent(table: JTable?, value: Any?, selected: Boolean, hasFocus: Boolean,
                                               row: Int, column: Int): Component {

        val checkBox = super.getTableCellRendererComponent(
                table, value, selected, hasFocus, row, column)
        // Set on each call, for every cell, from the same model the table edits through.
        checkBox.isEnabled = panel.attributesTableModel.isCellEditable(row, column)
        return checkBox
    }
}
