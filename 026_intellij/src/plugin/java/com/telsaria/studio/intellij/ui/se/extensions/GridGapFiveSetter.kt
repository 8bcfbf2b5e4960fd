package com.telsaria.studio.intellij.ui.se.extensions

import net.miginfocom.layout.LC

/**
 * Applies a grid gap of 5px to MigLayout constraints.
 */
object GridGapFiveSetter : (LC) -> LC {

    override fun invoke(layoutConstraints: LC): LC {
        // Horizontal and vertical gaps both get the same fixed 5px value.
        return layoutConstraints.gridGap(5.pxString(), 5.pxString())
    }
}
