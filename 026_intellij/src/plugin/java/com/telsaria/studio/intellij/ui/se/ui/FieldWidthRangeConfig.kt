/*
 * Sets the component's width to percentString(100) and its minimum width to pxString(330), so it
 * cannot shrink below that floor; SubPanelBuilder uses it for the trial description pane.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.percentString
import com.telsaria.studio.intellij.ui.se.extensions.pxString
import net.miginfocom.layout.CC

internal object FieldWidthRangeConfig : (CC) -> Unit {

    override fun invoke(cc: CC) = configure(cc)

    private fun configure(cc: CC) {
        cc.width(percentString(100)).minWidth(pxString(330))
    }

}
