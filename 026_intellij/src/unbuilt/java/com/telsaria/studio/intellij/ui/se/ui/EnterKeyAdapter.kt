/*
 * Submits the license key through the dialog when Enter is pressed; null events and other keys are
 * ignored.
 */
package com.telsaria.studio.intellij.ui.se.ui

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

class EnterKeyAdapter internal constructor(
    private val owner: LicenseActivationDialog
) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent?) {
        if (e != null && e.keyCode == KeyEvent.VK_ENTER) {
            // Consuming the event keeps the component's default Enter handling from also acting on
            // this keypress.
            e.consume()
            owner.submitLicenseKey()
        }
    }
}
