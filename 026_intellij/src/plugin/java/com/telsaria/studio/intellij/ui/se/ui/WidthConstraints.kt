/*
 * Makes a MigLayout cell 100 percent wide and lets it grow horizontally; it is applied to the
 * license key field.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.percentString
import net.miginfocom.layout.CC

internal object WidthConstraints : (CC) -> Unit {
    override fun invoke(cc: CC) {
        cc.width(100.percentString())
            .growX()
    }
}
