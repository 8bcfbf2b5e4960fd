/*
 * Adds a top gap of pxString(5) to a component constraint; LicenseKeyPanelBuilder uses it to
 * separate the activate button from the hint row.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.pxString
import net.miginfocom.layout.CC

internal object TopGapConfig : (CC) -> Unit {

    override fun invoke(cc: CC) = configure(cc)

    private fun configure(cc: CC) {
        cc.gapTop(pxString(5))
    }

}
