package com.telsaria.studio.intellij.ui.se.extensions

import net.miginfocom.layout.CC

/**
 * No-op consumer for cell constraints.
 */
object EmptyCcConsumerAlt : (CC) -> Unit {
    /**
     * Leaves the constraints unchanged; it has the same behaviour as EmptyCcConsumer.
     */
    override fun invoke(constraints: CC) {
        // do nothing
    }
}
