package com.telsaria.studio.intellij.ui.se.extensions

import net.miginfocom.layout.LC

/**
 * Applies withGridGap with a zero argument.
 */
object DefaultLcWrapper : (LC) -> LC {
    override fun invoke(baseLc: LC): LC {
        // Zero is passed as the second argument to the function from withGridGap.
        return withGridGap().invoke(baseLc, 0)
    }
}
