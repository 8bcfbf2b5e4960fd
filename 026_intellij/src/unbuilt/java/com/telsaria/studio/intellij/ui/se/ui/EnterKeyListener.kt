/*
 * Turns an Enter key press into a call to the owning dialog's activate.
 */
package com.telsaria.studio.intellij.ui.se.ui

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

class EnterKeyListener(private val owner: ActivationDialog) : KeyAdapter() {

    override fun keyPressed(e: KeyEvent?) {
        if (e != null && e.keyCode == KeyEvent.VK_ENTER) {
            // Marking the event consumed stops later key handling from acting on the same Enter
            // press.
            e.consume()
            owner.activate()
        }
    }
}
