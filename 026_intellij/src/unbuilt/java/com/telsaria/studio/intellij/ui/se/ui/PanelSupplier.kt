/*
 * Builds a JComponent on each call by passing the request to the owning dialog's createPanel.
 */
package com.telsaria.studio.intellij.ui.se.ui

import javax.swing.JComponent

internal class PanelSupplier(private val owner: ActivationDialog) : () -> JComponent {
    override fun invoke(): JComponent {
        return createPanel()
    }

    private fun createPanel(): JComponent {
        return owner.createPanel()
    }
}
