package com.telsaria.studio.intellij.ui.se.extensions

import net.miginfocom.layout.LC

/**
 * Applies the given grid gap to both axes of MigLayout constraints.
 */
object GridGapLayoutSetter : (LC, Int) -> LC {

    override fun invoke(layoutConstraints: LC, gridModSize: Int): LC {
        // The same pixel value is used for the horizontal and vertical gaps.
        return layoutConstraints.gridGap(gridModSize.pxString(), gridModSize.pxString())
    }
}
