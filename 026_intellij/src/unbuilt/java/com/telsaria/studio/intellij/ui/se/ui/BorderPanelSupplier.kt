/*
 * Creates the border panel for the second content row and hands itself to BorderPanelBuilder, so
 * the nested suppliers can follow owner links back to the dialog.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.borderLayoutPanel
import com.intellij.util.ui.components.BorderLayoutPanel

internal class BorderPanelSupplier(val owner: ContentPanelBuilder) : () -> BorderLayoutPanel {
    override fun invoke(): BorderLayoutPanel {
        return borderLayoutPanel(
            BorderPanelBuilder(this)
        )
    }
}
