/*
 * Gives a MigLayout cell a top gap of 5.px; LicenseFormBuilder applies it above the activate
 * button.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.px
import net.miginfocom.layout.CC

internal object GapTopConstraints : (CC) -> Unit {
    override fun invoke(cc: CC) {
        cc.gapTop(5.px)
    }
}
