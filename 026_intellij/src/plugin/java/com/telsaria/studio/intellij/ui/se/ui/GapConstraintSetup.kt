/*
 * Sets pxString(15) as the top gap and centers horizontal alignment on the constraints it
 * receives; PanelConfigurer uses it for the button row.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.pxString
import net.miginfocom.layout.CC

object GapConstraintSetup : (CC) -> Unit {
    override fun invoke(p1: CC) {
        configureConstraints(p1)
    }

    fun configureConstraints(cc: CC) {
        cc.gapTop(pxString(15))
        cc.alignX("center")
    }
}
