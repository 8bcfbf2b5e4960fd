/*
 * Applies the same gap, built from 5, horizontally and vertically, then returns the constraints.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import net.miginfocom.layout.LC

object Gridgap5LayoutFunction : (LC) -> LC {
    override fun invoke(receiver: LC): LC {
        return receiver.gridGap(5.px, 5.px)
    }
}
