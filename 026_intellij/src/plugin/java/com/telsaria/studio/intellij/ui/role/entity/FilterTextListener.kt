/*
 * Reacts to every filter text change by passing the entities model's rawData back into its
 * setData.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.telsaria.studio.intellij.ui.DocumentAdapter
import javax.swing.event.DocumentEvent

class FilterTextListener(private val panel: RoleEntityPermissionsPanel) : DocumentAdapter {

    override fun textChanged(event: DocumentEvent) {
        panel.entitiesTableModel.setData(panel.entitiesTableModel.rawData)
    }
}
