/*
 * Builds the key-entry form panel: the default layout constraints pass through the hide-mode and
 * identity functions, get a minimum width of 330.px, and LicenseFormBuilder fills the panel.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.*

import javax.swing.JPanel

internal class CenterPanelSupplier(private val owner: LicenseActivationDialog) : () -> JPanel {
    override fun invoke(): JPanel {
        val lc = hideModeLCFunction()(defaultLayoutConstraints())
            .let(identityLCFunction())
            .minWidth(330.px)

        return buildPanel(lc, init = LicenseFormBuilder(owner))
    }
}
