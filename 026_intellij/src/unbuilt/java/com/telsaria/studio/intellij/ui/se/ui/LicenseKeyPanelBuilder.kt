/*
 * Fills a panel with the license key form, from top to bottom: the labelled key field widened by
 * FieldWidthConfig, a comment-style format hint, and the activate button spaced by TopGapConfig.
 * Each call adds a row, so changing the order of the calls changes the order of the form.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.addLabeledPair
import com.telsaria.studio.intellij.ui.se.extensions.addRow
import com.intellij.openapi.ui.panel.ComponentPanelBuilder
import javax.swing.JPanel

internal class LicenseKeyPanelBuilder(private val owner: ActivationDialog) : (JPanel) -> Unit {

    override fun invoke(panel: JPanel) = buildLayout(panel)

    private fun buildLayout(panel: JPanel) {
        // Label
        panel.addLabeledPair("License key:", owner.keyField, adjust = FieldWidthConfig)

        // Hint
        panel.addRow(ComponentPanelBuilder.createCommentComponent("Format: 123456789012-XXXXXXXXXXXX", true))

        // Button
        panel.addRow(owner.activateButton, adjust = TopGapConfig)
    }

}
