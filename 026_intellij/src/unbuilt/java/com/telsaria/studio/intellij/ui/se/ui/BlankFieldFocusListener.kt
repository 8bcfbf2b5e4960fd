/*
 * When the key field gains focus while blank, it asks the dialog to paste the key and then selects
 * all the field's text.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.ui.components.JBTextField

import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent

class BlankFieldFocusListener internal constructor(
    private val field: JBTextField,
    private val owner: LicenseActivationDialog
) : FocusAdapter() {
    override fun focusGained(e: FocusEvent?) {
        // Blank means empty or whitespace only, so a field that already holds text is left
        // unchanged when it gains focus.
        if (field.text.isBlank()) {
            owner.pasteKeyFromClipboard()
            field.selectAll()
        }
    }
}
