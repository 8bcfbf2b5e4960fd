/*
 * Sets both the maximum height and the width of the same constraint to percentString(100); the two
 * properties are separate, so the order of the calls does not matter.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.percentString
import net.miginfocom.layout.CC

internal object MaxHeightConfig : (CC) -> Unit {

    override fun invoke(cc: CC) = configure(cc)

    private fun configure(cc: CC) {
        cc.maxHeight(percentString(100))
        cc.width(percentString(100))
    }

}
