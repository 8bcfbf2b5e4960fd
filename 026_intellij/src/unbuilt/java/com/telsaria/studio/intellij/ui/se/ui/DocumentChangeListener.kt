/*
 * Every document event, whether an attribute change, an insertion or a removal, makes the dialog
 * re-evaluate its activate button, so the button follows each edit to the text.
 */
package com.telsaria.studio.intellij.ui.se.ui

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class DocumentChangeListener(private val owner: LicenseActivationDialog) : DocumentListener {
    override fun changedUpdate(e: DocumentEvent) {
        owner.updateActivateButton()
    }

    override fun insertUpdate(e: DocumentEvent) {
        owner.updateActivateButton()
    }

    override fun removeUpdate(e: DocumentEvent) {
        owner.updateActivateButton()
    }
}
