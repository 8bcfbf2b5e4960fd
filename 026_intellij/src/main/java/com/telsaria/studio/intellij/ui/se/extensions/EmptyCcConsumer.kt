package com.telsaria.studio.intellij.ui.se.extensions

import net.miginfocom.layout.CC

/**
 * No-op consumer for cell constraints.
 */
object EmptyCcConsumer : (CC) -> Unit {
    /**
     * Leaves the constraints unchanged; the object serves as a default cell configurer.
     */
    override fun invoke(constraints: CC) {
        // do nothing
    }
}
