package com.telsaria.studio.intellij.ui.se.extensions

import net.miginfocom.layout.CC

/**
 * Applies the default ccConfigFunction, then the custom configurer.
 */
class CcChainConsumer(
    private val next: (CC) -> Unit
) : (CC) -> Unit {

    override fun invoke(cc: CC) {
        // The defaults run first, so next can override any of them.
        ccConfigFunction().invoke(cc)
        next(cc)
    }
}
