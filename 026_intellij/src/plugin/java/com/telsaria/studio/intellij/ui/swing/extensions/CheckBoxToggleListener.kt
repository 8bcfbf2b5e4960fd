/*
 * On every action event, reads the check box's selection state at that moment and passes it to the
 * toggle callback.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import com.intellij.ui.components.JBCheckBox

import java.awt.event.ActionEvent
import java.awt.event.ActionListener

class CheckBoxToggleListener(
    private val checkBox: JBCheckBox,
    private val onToggle: (Boolean) -> Unit
) : ActionListener {
    override fun actionPerformed(event: ActionEvent) = onToggle(checkBox.isSelected)
}
