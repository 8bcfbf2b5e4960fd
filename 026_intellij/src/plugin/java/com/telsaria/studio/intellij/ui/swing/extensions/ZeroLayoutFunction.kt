/*
 * Passes 0 to withInsets on the layout constraints and returns the result for chaining.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import com.telsaria.studio.intellij.ui.se.extensions.withInsets
import net.miginfocom.layout.LC

object ZeroLayoutFunction : (LC) -> LC {
    override fun invoke(receiver: LC): LC = receiver.withInsets(0)
}
