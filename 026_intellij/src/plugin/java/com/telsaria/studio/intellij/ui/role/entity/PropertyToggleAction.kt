/*
 * Toggle action that reads its checked state from a bound boolean property and writes each toggle
 * back through that property's setter, so any side effects of the setter run too.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import kotlin.reflect.KMutableProperty0

class PropertyToggleAction(
        private val property: KMutableProperty0<Boolean>,
        private val menuText: String,
        actionText: String
) : ToggleAction(actionText) {

    override fun isSelected(e: AnActionEvent): Boolean = property.get()

    override fun setSelected(e: AnActionEvent, state: Boolean) {
        property.set(state)
    }
}
