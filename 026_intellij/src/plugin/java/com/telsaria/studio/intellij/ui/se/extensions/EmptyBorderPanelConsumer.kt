package com.telsaria.studio.intellij.ui.se.extensions

import com.intellij.util.ui.components.BorderLayoutPanel

/**
 * No-op consumer for BorderLayoutPanel.
 */
object EmptyBorderPanelConsumer : (BorderLayoutPanel) -> Unit {
    /**
     * Leaves the border panel untouched; its layout and content stay as they are.
     */
    override fun invoke(panel: BorderLayoutPanel) {
        // do nothing
    }
}
