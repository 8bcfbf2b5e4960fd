package com.telsaria.studio.intellij.ui.se.extensions

import net.miginfocom.layout.CC

/**
 * Conditionally applies the default ccConfigFunction before the custom configurer.
 */
class ConditionalCcConsumer(
    private val enabled: Boolean,
    private val configurer: (CC) -> Unit,
) : (CC) -> Unit {

    override fun invoke(cc: CC) {
        // When disabled only the configurer runs; when enabled, the defaults come first, so the
        // configurer can override them.
        if (enabled) {
            ccConfigFunction().invoke(cc)
        }
        configurer(cc)
    }
}
