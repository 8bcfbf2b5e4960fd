/*
 * Passes 10 and 12, each scaled by JBUI.scale to the IDE's UI scale factor, to withInsets on the
 * layout constraints.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import com.intellij.util.ui.JBUI

import com.telsaria.studio.intellij.ui.se.extensions.withInsets
import net.miginfocom.layout.LC

private object ScaledPaddingLayoutConfig : (LC) -> Unit {
    override fun invoke(receiver: LC) {
        receiver.withInsets(JBUI.scale(10), JBUI.scale(12))
    }
}
