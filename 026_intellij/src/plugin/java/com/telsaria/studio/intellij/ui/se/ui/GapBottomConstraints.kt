/*
 * Gives a MigLayout cell a bottom gap of 10.px; ContentPanelBuilder applies it to the logo row.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.px
import net.miginfocom.layout.CC

internal object GapBottomConstraints : (CC) -> Unit {
    override fun invoke(cc: CC) {
        cc.gapBottom(10.px)
    }
}
