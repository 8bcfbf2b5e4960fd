/*
 * Submits the license key through the dialog on any action event; the event itself is not read.
 */
package com.telsaria.studio.intellij.ui.se.ui

import java.awt.event.ActionEvent
import java.awt.event.ActionListener

internal class OkActionListener(
    private val owner: LicenseActivationDialog
) : ActionListener {
    override fun actionPerformed(event: ActionEvent?) {
        owner.submitLicenseKey()
    }
}
