/*
 * Sets a bottom gap of pxString(10) on a MigLayout component constraint.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.pxString
import net.miginfocom.layout.CC

object GapBottomConfigurer {
    fun apply(cc: CC) {
        cc.gapBottom(pxString(10))
    }
}
