package com.telsaria.studio.intellij.ui.se.extensions

import com.intellij.util.ui.JBUI
import net.miginfocom.layout.LC

/**
 * Sets the panel grid gap using JBUI scaling.
 */
object PanelGridGapSetter : (LC) -> Unit {
    override fun invoke(panelLayout: LC) {
        // Both gaps go through JBUI.scale, so the spacing follows the IDE scale factor.
        panelLayout.gridGap(pxString(JBUI.scale(10)), pxString(JBUI.scale(12)))
    }
}
