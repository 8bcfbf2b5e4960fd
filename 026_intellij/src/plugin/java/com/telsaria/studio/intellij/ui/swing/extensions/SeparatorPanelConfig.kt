/*
 * Gives the panel a minimum size of 0 wide by 4 high and hands SeparatorFactory to center.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import com.intellij.util.ui.components.BorderLayoutPanel

import java.awt.Dimension

object SeparatorPanelConfig : (BorderLayoutPanel) -> Unit {
    override fun invoke(receiver: BorderLayoutPanel) {
        receiver.minimumSize = Dimension(0, 4)
        receiver.center(SeparatorFactory)
    }
}
