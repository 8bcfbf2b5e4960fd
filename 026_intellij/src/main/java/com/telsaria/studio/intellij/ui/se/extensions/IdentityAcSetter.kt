package com.telsaria.studio.intellij.ui.se.extensions

import net.miginfocom.layout.AC

/**
 * Identity function for MigLayout axis constraints.
 */
object IdentityAcSetter : (AC) -> AC {
    /**
     * Returns the same instance it receives, with no copy and no changes.
     */
    override fun invoke(ac: AC): AC {
        // keep ac as-is
        return ac
    }
}
