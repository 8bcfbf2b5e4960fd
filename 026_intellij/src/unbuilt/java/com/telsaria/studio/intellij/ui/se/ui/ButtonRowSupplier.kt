/*
 * Builds a horizontal row holding the dialog's activate and trial radio buttons, with indent set
 * to 10.scaled.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.*

import javax.swing.JPanel

internal class ButtonRowSupplier(private val owner: BorderPanelBuilder) : () -> JPanel {
    override fun invoke(): JPanel {
        // The four owner hops run BorderPanelBuilder, BorderPanelSupplier, ContentPanelBuilder,
        // then the LicenseActivationDialog holding both buttons.
        return horizontalPanel(
            indent = 10.scaled,
            components = *arrayOf(
                owner.owner.owner.owner.activateRadioButton,
                owner.owner.owner.owner.trialRadioButton
            )
        )
    }
}
