/*
 * Lets the component grow along the x axis, then sets its width from 100.percent.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import net.miginfocom.layout.CC

object GrowXWidth100Config : (CC) -> Unit {
    override fun invoke(receiver: CC) {
        receiver.growX()
        receiver.width(100.percent)
    }
}
