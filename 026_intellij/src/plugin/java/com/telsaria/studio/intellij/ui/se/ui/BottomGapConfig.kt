/*
 * Applies one bottom gap, built from pxString(10), to a MigLayout component constraint;
 * TrialSectionsBuilder puts it under the title label.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.pxString
import net.miginfocom.layout.CC

internal object BottomGapConfig : (CC) -> Unit {

    override fun invoke(cc: CC) = configure(cc)

    private fun configure(cc: CC) {
        cc.gapBottom(pxString(10))
    }

}
