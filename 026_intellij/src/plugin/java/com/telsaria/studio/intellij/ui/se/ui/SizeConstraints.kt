/*
 * Caps a MigLayout cell's height at 100 percent and sets its width to 100 percent; it is used for
 * the wrapper row.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.percentString
import net.miginfocom.layout.CC

internal object SizeConstraints : (CC) -> Unit {
    override fun invoke(cc: CC) {
        cc.maxHeight(100.percentString())
            .width(100.percentString())
    }
}
