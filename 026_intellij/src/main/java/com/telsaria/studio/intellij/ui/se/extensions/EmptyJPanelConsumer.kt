package com.telsaria.studio.intellij.ui.se.extensions

import javax.swing.JPanel

/**
 * No-op consumer for JPanel instances.
 */
object EmptyJPanelConsumer : (JPanel) -> Unit {
    /**
     * Leaves the panel untouched; this serves as a consumer with no effect.
     */
    override fun invoke(panel: JPanel) {
        // do nothing
    }
}
