/*
 * Runnable that collapses the given dialog to zero width and height.
 */
package com.telsaria.studio.intellij.ui.se.ui

class HideWindowRunnable(private val window: LicenseActivationDialog) : Runnable {

    override fun run() {
        window.setSize(0, 0)
    }
}
