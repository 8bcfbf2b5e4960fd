/*
 * Read-only text field that shows the locales as text, with a button that opens
 * LanguagesEditorDialog for the current platform version and stores the confirmed list. When the
 * supplier returns no version, the button only shows an error. A cancelled dialog leaves both the
 * locales and the text unchanged.
 */
package com.telsaria.studio.intellij.ui

import com.telsaria.studio.backend.model.Locale
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import javax.swing.Icon

class LocalesTextFieldWithEditButton(
        platformVersionSupplier: () -> String?, locales: List<Locale>
) : TextFieldWithBrowseButton() {
    /**
     * Only the dialog result replaces this value; outside code can read it but not set it.
     */
    var locales: List<Locale> = locales
        private set

    init {
        textField.text = Locale.toString(locales)
        textField.isEditable = false
        addActionListener {
            // The supplier is called on every click, so the dialog uses the version selected at
            // that moment.
            val platformVersion = platformVersionSupplier()
            if (platformVersion == null)
                Messages.showErrorDialog(
                        PmResourceBundle.message("LocaleEditor.platformVersionNotSelected.text"),
                        PmResourceBundle.message("LocaleEditor.platformVersionNotSelected.title")
                )
            else
                LanguagesEditorDialog(platformVersion, this.locales).showAndGetLocales()?.run {
                    this@LocalesTextFieldWithEditButton.locales = this
                    // The field is made editable only while its text is replaced, then locked
                    // again.
                    textField.isEditable = true
                    textField.text = Locale.toString(this@LocalesTextFieldWithEditButton.locales)
                    textField.isEditable = false
                }
        }
    }

    override fun getDefaultIcon(): Icon = AllIcons.General.InlineVariables

    override fun getHoveredIcon(): Icon = AllIcons.General.InlineVariablesHover
}
