/*
 * Draws the rows of the version list. A Separator becomes a gray titled separator component in
 * place of the usual colored text. A Value shows its visible name, indented, with a grayed
 * "(current)" suffix when it equals the given platform version.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui

import com.telsaria.studio.intellij.ui.entity.StudioTitledSeparator
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionViewModel.Separator
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionViewModel.Value
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.JBUI
import java.awt.Component
import javax.swing.JList

/**
 * The items of the version list component
 */
internal class VersionsListCellRenderer(
    private val currPlatformVersion: String?,
) : ColoredListCellRenderer<VersionViewModel>() {

    init {
        // Default insets and border are cleared, so the indent of a version row comes only from
        // the ipad set for it.
        insets.set(0, 0, 0, 0)
        border = JBUI.Borders.empty()
    }

    override fun getListCellRendererComponent(
        list: JList<out VersionViewModel>?,
        value: VersionViewModel?,
        index: Int,
        selected: Boolean,
        hasFocus: Boolean
    ): Component {
        return when (value) {
            is Separator -> StudioTitledSeparator(value.text, 3).also {
                it.foreground = JBColor.GRAY
            }
            else -> super.getListCellRendererComponent(list, value, index, selected, hasFocus)
        }
    }

    override fun customizeCellRenderer(
        list: JList<out VersionViewModel>,
        value: VersionViewModel?,
        index: Int,
        selected: Boolean,
        hasFocus: Boolean
    ) {
        // Separators are handled earlier in getListCellRendererComponent, so only Value rows add
        // text here, and a null value leaves the cell empty.
        when (value){
            is Value -> {
                ipad = JBUI.insetsLeft(10)
                val visibleName = value.versionInfo.visibleName
                // A null currPlatformVersion never matches, so in that case no row is marked as
                // current.
                if (visibleName == currPlatformVersion) {
                    append(visibleName)
                    append(" ")
                    append("(current)", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                } else {
                    append(visibleName)
                }
            }
        }
    }
}
