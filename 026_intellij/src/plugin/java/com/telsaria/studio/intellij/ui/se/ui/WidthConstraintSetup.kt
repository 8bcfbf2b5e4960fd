/*
 * Sets the constraints' width from percentString(100), with a minimum width from pxString(330);
 * PanelConfigurer applies it to the description pane's row.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.percentString
import com.telsaria.studio.intellij.ui.se.extensions.pxString
import net.miginfocom.layout.CC

object WidthConstraintSetup : (CC) -> Unit {
    override fun invoke(p1: CC) {
        applyWidth(p1)
    }

    fun applyWidth(cc: CC) {
        cc.width(percentString(100))
                .minWidth(pxString(330))
    }
}
