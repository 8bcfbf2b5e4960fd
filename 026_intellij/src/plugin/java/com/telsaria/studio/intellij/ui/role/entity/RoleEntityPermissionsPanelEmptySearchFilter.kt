/*
 * Reports whether a text field is empty, as a BooleanFunction that the IntelliJ UI API can call.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.intellij.ui.components.JBTextField
import com.intellij.util.BooleanFunction

object RoleEntityPermissionsPanelEmptySearchFilter : BooleanFunction<JBTextField> {
    override fun `fun`(field: JBTextField): Boolean {
        return field.text.isEmpty()
    }

}
