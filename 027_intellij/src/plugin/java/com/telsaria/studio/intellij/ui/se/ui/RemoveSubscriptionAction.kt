/*
 * A button action that asks for confirmation before removing a subscription. It shows an OK/Cancel
 * dialog with bundle texts and a question icon, and calls the owner dialog's onOk only when the
 * user confirms.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.backend.msg.UtilResourceBundle
import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

internal class RemoveSubscriptionAction(
    private val owner: SubscriptionInfoDialog,
    private val project: Project?,
    name: String
) : AbstractAction(name) {
    override fun actionPerformed(e: ActionEvent?) {
        val result = Messages.showOkCancelDialog(project,
            UtilResourceBundle.message("SI.remSubMsg"),
            UtilResourceBundle.message("SI.remSubCapt"),
            UtilResourceBundle.message("SI.confirm.remove.dialog.remove.button"),
            CommonBundle.getCancelButtonText(),
            Messages.getQuestionIcon())
        // Cancelling or closing the confirmation returns something other than OK, which leaves the
        // owner untouched.
        if (result == Messages.OK) {
            owner.onOk()
        }
    }
}
