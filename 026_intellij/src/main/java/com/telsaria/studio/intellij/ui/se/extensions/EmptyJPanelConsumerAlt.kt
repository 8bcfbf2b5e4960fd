package com.telsaria.studio.intellij.ui.se.extensions

import javax.swing.JPanel

/**
 * No-op consumer for JPanel instances.
 */
object EmptyJPanelConsumerAlt : (JPanel) -> Unit {
    override fun invoke(panel: JPanel) {
        // do nothing
    }
}
