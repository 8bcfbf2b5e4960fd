/*
 * Gives a MigLayout cell constraint it is passed a left gap of 10.px.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.px
import net.miginfocom.layout.CC

internal object GapLeftConstraints : (CC) -> Unit {
    override fun invoke(cc: CC) {
        cc.gapLeft(10.px)
    }
}
