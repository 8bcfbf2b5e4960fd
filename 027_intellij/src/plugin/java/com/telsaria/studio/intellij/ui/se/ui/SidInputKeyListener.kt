/*
 * Key listener for the subscription-id field: any key press shows the owner's comment label, and
 * Enter hands the field text to the dialog's onFailure.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.ui.SubscriptionInfoDialog.InputSubscriptionUi
import com.intellij.ui.components.fields.ExtendableTextField

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

internal class SidInputKeyListener(
    val textField: ExtendableTextField,
    val owner: InputSubscriptionUi
) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent?) {
        if (!owner.commentLabel.isVisible)
            owner.commentLabel.isVisible = true

        // Enter is consumed so other listeners do not act on the same key press. A null event is
        // ignored.
        if (e != null && e.keyCode == KeyEvent.VK_ENTER) {
            e.consume()
            owner.dialog.onFailure(textField.text)
        }
    }
}
