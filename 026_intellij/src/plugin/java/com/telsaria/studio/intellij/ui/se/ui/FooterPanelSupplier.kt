/*
 * Returns the panel built by simpleBorderPanel, which ContentPanelBuilder adds as the third row of
 * the content panel.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.simpleBorderPanel
import com.intellij.util.ui.components.BorderLayoutPanel

internal object FooterPanelSupplier : () -> BorderLayoutPanel {
    override fun invoke(): BorderLayoutPanel {
        return simpleBorderPanel()
    }
}
