/*
 * Calls withInsets with 0 on the layout constraints, discarding any returned value.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import com.telsaria.studio.intellij.ui.se.extensions.withInsets
import net.miginfocom.layout.LC

object ZeroLayoutConfig : (LC) -> Unit {
    override fun invoke(receiver: LC) {
        receiver.withInsets(0)
    }
}
