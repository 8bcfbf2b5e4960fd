/*
 * Forwards every selection change in the table to the panel's onSelectionChanged and ignores the
 * event's details.
 */
package com.telsaria.studio.intellij.ui.role.entity

import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener

class TableSelectionListener(private val panel: RoleEntityPermissionsPanel) : ListSelectionListener {

    override fun valueChanged(event: ListSelectionEvent?) {
        panel.onSelectionChanged()
    }
}
