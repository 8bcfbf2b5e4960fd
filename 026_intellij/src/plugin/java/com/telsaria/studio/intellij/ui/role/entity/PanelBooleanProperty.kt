/*
 * Property delegate that stores a boolean panel option in the IDE's PropertiesComponent under
 * "RoleEntityPermissionsPanel." plus the property name, returning the given default when nothing
 * is stored. Writing the option reloads the entities model from its rawData, then revalidates and
 * repaints the table.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.intellij.ide.util.PropertiesComponent
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PanelBooleanProperty(private val panel: RoleEntityPermissionsPanel,
                           private val defaultValue: Boolean) : ReadWriteProperty<RoleEntityPermissionsPanel, Boolean> {

    override fun getValue(thisRef: RoleEntityPermissionsPanel, property: KProperty<*>): Boolean {
        return PropertiesComponent.getInstance().getBoolean("RoleEntityPermissionsPanel.${property.name}", defaultValue)
    }

    override fun setValue(thisRef: RoleEntityPermissionsPanel, property: KProperty<*>, value: Boolean) {
        // Passing defaultValue lets PropertiesComponent remove the key when the value equals the
        // default.
        PropertiesComponent.getInstance().setValue("RoleEntityPermissionsPanel.${property.name}", value, defaultValue)
        panel.entitiesTableModel.setData(panel.entitiesTableModel.rawData)
        panel.table.revalidate()
        panel.table.repaint()
    }
}
