/*
 * Panel configuration that does nothing, usable where a configuration function is required.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import javax.swing.JPanel

object EmptyJPanelConfig : (JPanel) -> Unit {
    override fun invoke(receiver: JPanel) {
        // no-op
    }
}
