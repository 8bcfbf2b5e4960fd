/*
 * Fills a border panel with the radio-button row on the left, a fixed strut in the center and the
 * about link on the right, passing itself so the suppliers can reach the dialog.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.*
import com.intellij.util.ui.components.BorderLayoutPanel

internal class BorderPanelBuilder(val owner: BorderPanelSupplier) : (BorderLayoutPanel) -> Unit {
    override fun invoke(panel: BorderLayoutPanel) {
        panel.setLeftComponent(ButtonRowSupplier(this))
        panel.setCenterComponent(HorizontalStrutSupplier)
        panel.setRightComponent(LinkLabelSupplier(this))
    }
}
