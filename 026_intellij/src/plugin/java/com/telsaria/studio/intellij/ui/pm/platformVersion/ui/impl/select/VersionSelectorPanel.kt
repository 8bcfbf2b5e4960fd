package com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.select

import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.IVersionSelector
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionCombobox
import com.telsaria.studio.intellij.ui.se.extensions.checkBox
import com.telsaria.studio.intellij.ui.se.extensions.scale
import com.intellij.openapi.project.Project
import com.intellij.ui.components.panels.HorizontalLayout
import java.awt.event.ItemListener
import javax.swing.JPanel

/*
 * The component gathers UI elements used to select the platform version for a project.
 * Contains:
 *  - Combobox with a list of available versions
 *  - Checkbox to filter unstable versions in the combobox
 */
class VersionSelectorPanel private constructor(private val versionsComboBoxAdapter: VersionSelectorComboboxAdapter) : JPanel(), IVersionSelector by versionsComboBoxAdapter {

    init {
        layout = HorizontalLayout(scale(5))

        val combobox = versionsComboBoxAdapter.versionCombobox
        // The width is tied to the height: a height of 24 px gives a width of 360 px.
        combobox.preferredSize = combobox.preferredSize.apply { width = height * 15 }

        add(combobox)
        // The checkbox shows the inverse of isStableOnly. Checked means unstable versions are
        // shown, and each toggle writes the negation back.
        add(checkBox("Show unstable versions", !isStableOnly) { isStableOnly = !it })
    }

    companion object Factory {

        fun create(project: Project?, isStableOnly: Boolean) = VersionSelectorPanel(
            VersionSelectorComboboxAdapter(
                project,
                VersionCombobox.Builder.build(isStableOnly)
            )
        )
    }

    /**
     * The listener is attached to the combobox only, so checkbox toggles do not reach it.
     */
    fun addComboBoxListener(l: ItemListener) = versionsComboBoxAdapter.versionCombobox.addItemListener(l)

}
