/*
 * Fills the dialog's content panel with four rows in this order: the logo with a bottom gap, the
 * radio-button and link bar, the footer, and the dialog's content wrapper.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.*

import javax.swing.JPanel

internal class ContentPanelBuilder(val owner: LicenseActivationDialog) : (JPanel) -> Unit {
    override fun invoke(panel: JPanel) {
        panel.addRow(
            constraints = GapBottomConstraints,
            component = LogoPanelSupplier
        )

        panel.addRow(
            component = BorderPanelSupplier(this)
        )

        panel.addRow(
            component = FooterPanelSupplier
        )

        // This row holds whatever the dialog's contentWrapper property returns, capped at full
        // height and set to full width.
        panel.addRow(
            constraints = SizeConstraints,
            component = WrapperSupplier(this)
        )
    }
}
