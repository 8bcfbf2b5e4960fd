/*
 * Function object that passes MigLayout LC and 0 to the function returned by insetsFactory().
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import net.miginfocom.layout.LC

internal object LcDefaultsLambda : (LC) -> LC {

    override fun invoke(lc: LC): LC = insetsFactory()(lc, 0)

}
