/*
 * Adds the stored components to a panel in argument order; with none given, nothing is added.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import java.awt.Component

import javax.swing.JPanel

class ComponentAdder(private vararg val components: Component) : (JPanel) -> Unit {
    override fun invoke(receiver: JPanel) {
        components.forEach { receiver.add(it) }
    }
}
