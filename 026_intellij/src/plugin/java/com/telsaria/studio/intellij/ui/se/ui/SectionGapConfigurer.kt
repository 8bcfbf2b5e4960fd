/*
 * Applies the same left gap of pxString(10) as GapLeftConfigurer, here before the subscription
 * list.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.pxString
import net.miginfocom.layout.CC

object SectionGapConfigurer {
    fun apply(cc: CC) {
        cc.gapLeft(pxString(10))
    }
}
