/*
 * Swing action that asks the user to confirm in an OK/Cancel dialog, then has the owning dialog's
 * controller remove the subscription.
 */
package com.telsaria.studio.intellij.ui.license.ui

import com.telsaria.studio.backend.msg.UtilResourceBundle
import com.intellij.CommonBundle
import com.intellij.openapi.ui.Messages
import java.awt.event.ActionEvent
import javax.swing.AbstractAction

class RemoveSubscriptionAction internal constructor(private val owner: LicenseDialog) :
    AbstractAction("Remove Subscription") {

    override fun actionPerformed(e: ActionEvent?) {
        val answer = Messages.showOkCancelDialog(
            owner.project,
            UtilResourceBundle.message("SI.remSubMsg"),
            UtilResourceBundle.message("SI.remSubCapt"),
            UtilResourceBundle.message("SI.confirm.remove.dialog.remove.button"),
            CommonBundle.getCancelButtonText(),
            Messages.getQuestionIcon()
        )

        // The subscription is removed only on OK; any other answer, including closing the dialog,
        // leaves it in place.
        if (answer == Messages.OK) {
            owner.controller.removeSubscription()
        }
    }
}
