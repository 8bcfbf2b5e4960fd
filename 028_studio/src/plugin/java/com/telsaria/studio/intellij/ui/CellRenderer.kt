/*
 * Renders combo box cells using the list's selection or normal colours and font, and shows an
 * icon, a version group's version, or the value's text.
 */
package com.telsaria.studio.intellij.ui

import com.telsaria.studio.common.model.base.BaseProjectsGroup

import java.awt.Component

import javax.swing.Icon
import javax.swing.JList
import javax.swing.plaf.basic.BasicComboBoxRenderer

internal class CellRenderer : BasicComboBoxRenderer() {
    override fun getListCellRendererComponent(
            list: JList<*>,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
    ): Component {
        if (isSelected) {
            background = list.selectionBackground
            foreground = list.selectionForeground
        }
        else {
            background = list.background
            foreground = list.foreground
        }
        font = list.font

        // A BaseProjectsGroup shows only its version string, and a null value becomes an empty
        // label rather than the text "null".
        when (value) {
            is Icon -> icon = value
            is BaseProjectsGroup -> text = value.version
            else -> text = value?.toString() ?: ""
        }

        return this
    }
}
