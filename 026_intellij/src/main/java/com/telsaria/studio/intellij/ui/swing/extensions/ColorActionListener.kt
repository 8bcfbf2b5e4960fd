/*
 * Wraps a Kotlin handler as a Swing ActionListener; each action event is passed straight to the
 * handler.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

import java.awt.Color
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

class ColorActionListener(
    private val color: Color,
    private val altColor: Color,
    private val handler: (ActionEvent) -> Unit
) : ActionListener {
    override fun actionPerformed(event: ActionEvent) = handler(event)
}
