/*
 * Configuration for an IntelliJ BorderLayoutPanel that leaves the panel unchanged when applied.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import com.intellij.util.ui.components.BorderLayoutPanel

object EmptyBorderPanelConfig : (BorderLayoutPanel) -> Unit {
    override fun invoke(receiver: BorderLayoutPanel) {
        // no-op
    }
}
