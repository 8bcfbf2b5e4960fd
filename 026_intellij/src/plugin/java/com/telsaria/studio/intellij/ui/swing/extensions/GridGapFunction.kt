/*
 * Sets equal horizontal and vertical grid gaps from one size and returns the layout constraints.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import net.miginfocom.layout.LC

object GridGapFunction : (LC, Int) -> LC {
    override fun invoke(receiver: LC, size: Int): LC = receiver.gridGap(size.px, size.px)
}
