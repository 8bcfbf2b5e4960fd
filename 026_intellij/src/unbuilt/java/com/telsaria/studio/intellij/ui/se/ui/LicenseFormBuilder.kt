/*
 * Fills the form panel in order: the labelled license key field with WidthConstraints, a comment
 * line showing the expected key format, and the activate button with a top gap. These three
 * components are the dialog's own fields or fixed text, so each build places those same field
 * instances in the panel.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.*
import com.intellij.openapi.ui.panel.ComponentPanelBuilder

import javax.swing.JPanel

internal class LicenseFormBuilder(private val owner: LicenseActivationDialog) : (JPanel) -> Unit {
    override fun invoke(panel: JPanel) {
        panel.addLabeledTextComponent("License key:", owner.sidInput, widthConstraints = WidthConstraints)
        panel.addNonLabeledComponent(ComponentPanelBuilder.createCommentComponent(
            "Format: 123456789012-XXXXXXXXXXXX",
            true)
        )
        panel.addNonLabeledComponent(owner.activateButton, constraints = GapTopConstraints)
    }
}
