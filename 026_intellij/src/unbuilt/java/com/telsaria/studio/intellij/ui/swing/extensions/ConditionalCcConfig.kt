/*
 * Runs baseConstraints only when enabled is true, then always runs the action on the same CC.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import net.miginfocom.layout.CC

class ConditionalCcConfig(
    private val enabled: Boolean,
    private val action: CC.() -> Unit
) : (CC) -> Unit {
    override fun invoke(receiver: CC) {
        if (enabled) {
            baseConstraints(receiver)
        }
        receiver.action()
    }
}
