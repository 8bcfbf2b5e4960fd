/*
 * Sets the component's width to percentString(100) and lets it grow horizontally;
 * LicenseKeyPanelBuilder uses it for the license key field.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.percentString
import net.miginfocom.layout.CC

internal object FieldWidthConfig : (CC) -> Unit {

    override fun invoke(cc: CC) = configure(cc)

    private fun configure(cc: CC) {
        cc.width(percentString(100)).growX()
    }

}
