package com.telsaria.studio.intellij.ui.se.extensions

import net.miginfocom.layout.LC

/**
 * Applies zero insets to layout constraints.
 */
object DefaultLcFactory : (LC) -> LC {
    override fun invoke(baseLc: LC): LC {
        // Zero insets leave no padding around the edges of the grid.
        return baseLc.withInsets(0)
    }
}
