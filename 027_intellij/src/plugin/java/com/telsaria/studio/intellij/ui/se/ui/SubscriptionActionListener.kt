/*
 * Sends every action event it gets to the owner dialog's onCancel, ignoring what the event holds.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.ui.SubscriptionInfoDialog.InputSubscriptionUi
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

internal class SubscriptionActionListener(
    val owner: InputSubscriptionUi
) : ActionListener {
    override fun actionPerformed(event: ActionEvent) {
        owner.dialog.onCancel()
    }
}
