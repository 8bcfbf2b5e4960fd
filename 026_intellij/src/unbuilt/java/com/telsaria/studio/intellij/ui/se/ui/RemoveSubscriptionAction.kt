/*
 * Swing action that asks for confirmation in an OK/Cancel dialog on the section's project. The
 * message, title and remove-button text come from UtilResourceBundle, and the cancel text is the
 * platform's standard one. Only a confirmed removal closes the section's presenter.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.backend.msg.UtilResourceBundle
import com.intellij.CommonBundle
import com.intellij.openapi.ui.Messages

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

class RemoveSubscriptionAction internal constructor(private val section: LicenseDialog, name: String) : AbstractAction(name) {
    override fun actionPerformed(e: ActionEvent?) {
        val result = Messages.showOkCancelDialog(
            section.project,
            UtilResourceBundle.message("SI.remSubMsg"),
            UtilResourceBundle.message("SI.remSubCapt"),
            UtilResourceBundle.message("SI.confirm.remove.dialog.remove.button"),
            CommonBundle.getCancelButtonText(),
            Messages.getQuestionIcon()
        )
        // Messages.OK, which is 0, means the remove button was chosen; Cancel or closing the
        // dialog gives a different value, so nothing happens.
        if (result == 0) {
            section.presenter.close()
        }
    }
}
