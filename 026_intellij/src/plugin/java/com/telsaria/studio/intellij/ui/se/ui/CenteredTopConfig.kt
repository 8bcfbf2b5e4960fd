/*
 * Sets a top gap from pxString(15) and centres the component horizontally; SubPanelBuilder applies
 * it to the part the owner's PanelSupplier produces.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.pxString
import net.miginfocom.layout.CC

internal object CenteredTopConfig : (CC) -> Unit {

    override fun invoke(cc: CC) = configure(cc)

    private fun configure(cc: CC) {
        cc.gapTop(pxString(15)).alignX("center")
    }

}
