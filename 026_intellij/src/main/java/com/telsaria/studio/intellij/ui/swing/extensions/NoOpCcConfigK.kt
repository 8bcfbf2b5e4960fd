/*
 * No-op component-constraint setup; the receiver's settings remain as they were.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import net.miginfocom.layout.CC

object NoOpCcConfigK : (CC) -> Unit {
    override fun invoke(receiver: CC) {
    }
}
