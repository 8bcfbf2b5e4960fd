/*
 * Shared stateless function object that returns the given MigLayout AC constraints unchanged.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import net.miginfocom.layout.AC

internal object IdentityAcLambda : (AC) -> AC {

    override fun invoke(ac: AC): AC = ac

}
