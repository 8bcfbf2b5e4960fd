/*
 * Returns a bound reference to the panel's showOnlyAssigned flag.
 */
package com.telsaria.studio.intellij.ui.role.entity

import kotlin.reflect.KMutableProperty0

fun showOnlyAssignedProperty(panel: RoleEntityPermissionsPanel): KMutableProperty0<Boolean> {
    return panel::showOnlyAssigned
}
