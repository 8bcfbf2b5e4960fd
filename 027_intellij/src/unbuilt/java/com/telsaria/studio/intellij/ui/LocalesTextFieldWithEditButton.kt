/*
 * Shows the current locales as read-only text next to an edit button. Pressing the button opens
 * LanguagesEditorDialog on the held list. On OK, the returned list replaces that list and the text
 * is rewritten.
 */
package com.telsaria.studio.intellij.ui

import com.telsaria.studio.backend.model.Locale
import com.telsaria.studio.backend.pm.ProjectCreationInfo
import com.intellij.icons.AllIcons
import com.intellij.openapi.ui.TextFieldWithBrowseButton

import java.awt.event.ActionEvent
import java.awt.event.ActionListener

import javax.swing.Icon

class LocalesTextFieldWithEditButton(projectCreationInfo: ProjectCreationInfo) : TextFieldWithBrowseButton() {

    /**
     * Starts from the project creation info and is replaced, never changed in place. locales
     * always reads the latest list.
     */
    private var _locales = projectCreationInfo.locales
    val locales: List<Locale> get() = _locales

    override fun getDefaultIcon(): Icon {
        return AllIcons.General.InlineVariables
    }

    override fun getHoveredIcon(): Icon {
        return AllIcons.General.InlineVariablesHover
    }

    init {
        textField.text = Locale.toString(_locales)
        textField.isEditable = false

        addActionListener(object : ActionListener {
            override fun actionPerformed(event: ActionEvent?) {
                // A cancelled dialog returns null, so neither the list nor the text changes.
                LanguagesEditorDialog(_locales).showAndGetLocales()?.let {
                    _locales = it
                    textField.isEditable = true
                    textField.text = Locale.toString(_locales)
                    textField.isEditable = false
                }
            }
        })
    }

}
