package com.telsaria.studio.intellij.ui.se.extensions

import javax.swing.JPanel

/**
 * No-op consumer for JPanel instances.
 */
object EmptyJPanelConsumerTwo : (JPanel) -> Unit {
    /**
     * Leaves the panel untouched; it has the same behaviour as EmptyJPanelConsumer.
     */
    override fun invoke(panel: JPanel) {
        // do nothing
    }
}
