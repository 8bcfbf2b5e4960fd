/*
 * Handles the trial button click: it asks for confirmation and, if the user chooses Continue,
 * disables the button while the dialog's presenter requests a trial.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.appcomponents.BlueButton
import com.intellij.CommonBundle
import com.intellij.openapi.ui.Messages
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

class TrialActivationListener(private val button: BlueButton, private val host: TrialDialogHost) : ActionListener {

    override fun actionPerformed(e: ActionEvent?) {
        val confirm = Messages.showOkCancelDialog(host.parent, "Trial license will be activated.\n Do you want to continue?",
                "Confirm Trial License Activation", "Continue", CommonBundle.getCancelButtonText(), Messages.getQuestionIcon())
        // 0 is the OK result of showOkCancelDialog, here the Continue button; Cancel or closing
        // the dialog skips the request.
        if (confirm == 0) {
            button.isEnabled = false
            // failures of the trial request are not propagated from here
            runCatching {
                LicenseActivationDialog.getPresenter(host.dialog).requestTrial()
            }
            // Reached even when requestTrial throws, because runCatching catches it, so the button
            // does not stay disabled.
            button.isEnabled = true
        }
    }
}
