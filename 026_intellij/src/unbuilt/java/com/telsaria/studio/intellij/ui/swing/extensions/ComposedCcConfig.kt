/*
 * Runs baseConstraints on the receiver first, then the supplied CC block.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import net.miginfocom.layout.CC

class ComposedCcConfig(private val next: CC.() -> Unit) : (CC) -> Unit {
    override fun invoke(receiver: CC) {
        baseConstraints(receiver)
        receiver.next()
    }
}
