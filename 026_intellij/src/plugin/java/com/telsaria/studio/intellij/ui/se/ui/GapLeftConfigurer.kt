/*
 * Sets a left gap of pxString(10) on a MigLayout component constraint.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.pxString
import net.miginfocom.layout.CC

object GapLeftConfigurer {
    fun apply(cc: CC) {
        cc.gapLeft(pxString(10))
    }
}
