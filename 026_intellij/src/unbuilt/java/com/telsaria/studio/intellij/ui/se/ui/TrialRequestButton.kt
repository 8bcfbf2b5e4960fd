/*
 * Creates the Request Trial button for the activation dialog. A click shows a Continue/Cancel
 * confirmation. Only Continue calls the owner's model.startTrial, and the button stays disabled
 * while that call runs.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.appcomponents.BlueButton
import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

internal class TrialRequestButton(private val project: Project?, private val owner: ActivationDialog) : () -> BlueButton {

    override fun invoke(): BlueButton = create()

    private fun create(): BlueButton {
        val button = BlueButton("Request Trial", true)
        button.addActionListener { onRequestClicked(project, button, owner) }
        return button
    }

    /**
     * The click handler sits in the companion and receives the project, button and owner as
     * arguments instead of reading them from instance fields.
     */
    private companion object {
        private fun onRequestClicked(project: Project?, button: BlueButton, owner: ActivationDialog) {
            // The project may be null. The message, title and Continue label are fixed here, and
            // the Cancel label comes from CommonBundle.
            val response = Messages.showOkCancelDialog(
                project,
                "Trial license will be activated.\n Do you want to continue?",
                "Confirm Trial License Activation",
                "Continue",
                CommonBundle.getCancelButtonText(),
                Messages.getQuestionIcon()
            )

            // Any answer other than Messages.OK returns without touching the button or the model.
            if (response == Messages.OK) {
                button.isEnabled = false
                // Any failure is swallowed; the button is re-enabled either way
                runCatching {
                    owner.model.startTrial()
                }
                button.isEnabled = true
            }
        }
    }

}
