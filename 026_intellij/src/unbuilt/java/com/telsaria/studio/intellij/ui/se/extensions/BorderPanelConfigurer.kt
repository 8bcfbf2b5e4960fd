package com.telsaria.studio.intellij.ui.se.extensions

import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Dimension

/**
 * Sets a minimum size on a BorderLayoutPanel and applies its default center content.
 */
object BorderPanelConfigurer : (BorderLayoutPanel) -> Unit {
    override fun invoke(panel: BorderLayoutPanel) {
        // The panel has zero minimum width and a 4px minimum height.
        panel.minimumSize = Dimension(0, 4)
        panel.addCenterContent { null }
    }
}
