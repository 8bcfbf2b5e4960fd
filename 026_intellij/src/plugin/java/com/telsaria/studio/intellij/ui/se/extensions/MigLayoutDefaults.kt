/*
 * Removes the insets from a MigLayout constraint object, and can be passed wherever an (LC) ->
 * Unit callback is expected.
 */
package com.telsaria.studio.intellij.ui.se.extensions

import net.miginfocom.layout.LC

// sets default mig layout props
internal object MigLayoutDefaults : (LC) -> Unit {

    fun configure(lc: LC) {
        lc.withInsets(0)
    }

    override fun invoke(p1: LC) = configure(p1)
}
