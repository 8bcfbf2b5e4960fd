/*
 * On any property change, refreshes the panel's table and schedules a commit of the panel's
 * rebuilt effective model for its role.
 */
package com.telsaria.studio.intellij.ui.role.entity

import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

class RoleEntityPermissionsPanelSelectionListener(private val panel: RoleEntityPermissionsPanel) : PropertyChangeListener {

    override fun propertyChange(event: PropertyChangeEvent) {

        panel.table.revalidate()
        panel.table.repaint()
        panel.scheduleCommit(panel.buildEffectiveModel(), panel.role)
    }
}
