package com.telsaria.studio.intellij.ui.se.extensions

import java.awt.Component
import javax.swing.JPanel

/**
 * Adds the provided components into a JPanel.
 */
class ComponentsAdder(
    private vararg val components: Component,
) : (JPanel) -> Unit {

    override fun invoke(panel: JPanel) {
        // Components are added in the order given; an empty vararg adds nothing.
        for (component in components) {
            panel.add(component)
        }
    }
}
