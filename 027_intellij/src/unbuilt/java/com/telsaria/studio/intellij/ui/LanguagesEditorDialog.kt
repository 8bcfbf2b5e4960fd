/*
 * Lets the user edit a list of locales in a toolbar-decorated table and returns the edited list,
 * or null when the dialog is cancelled. The table model holds the edits, and showAndGetLocales
 * reads its items only after showAndGet reports OK. Enter and the OK button both go through the
 * table, so an open cell editor is finished before the dialog closes. doValidate rejects any row
 * where only one of code and language is blank.
 */
package com.telsaria.studio.intellij.ui

import com.telsaria.studio.backend.model.Locale
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper
import com.telsaria.studio.intellij.ui.pm.locales.LocalesTable
import com.telsaria.studio.intellij.ui.pm.locales.LocalesTableModel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel

import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.KeyEvent

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.KeyStroke

import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class LanguagesEditorDialog(locales: List<Locale>) : CubaDialogWrapper(null, false) {

    private val tableModel = LocalesTableModel(locales)
    private val table = LocalesTable(tableModel)
    private val localesEditor = ToolbarDecorator.createDecorator(table).createPanel()
    private val okAction = OkAction()

    init {
        // The property initializers above run before this block, so table, localesEditor and
        // okAction already exist when init builds the panel and binds Enter.
        init()
        title = PmResourceBundle.message("ProjectPropertiesPage.locales.editor.title")
    }

    override fun init() {
        super.init()
        // Enter first finishes cell editing and only then confirms the dialog
        rootPane.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires the listener wherever focus is inside the
        // dialog, including inside the table's cell editor.
        rootPane.registerKeyboardAction(object : ActionListener {
            override fun actionPerformed(event: ActionEvent?) {
                if (table.isEditing)
                    table.stopEditing()
                else
                    okAction.actionPerformed(event)
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    }

    override fun createCenterPanel(): JComponent {
        // The zero insets let the table fill the dialog edge to edge. The label wraps onto its own
        // row and the editor takes the row below.
        val panel = JBPanel<JBPanel<*>>(StudioMigLayout(LC().insets("0px"))).apply {
            withPreferredSize(500, 400)
        }

        panel.add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.languagesGroup.dialog.description")),
                CC().grow().push().wrap())
        panel.add(localesEditor, CC().grow().push())

        return panel
    }

    /**
     * The OK button uses this table-aware action instead of the default one.
     */
    override fun getOKAction(): Action {
        return okAction
    }

    fun showAndGetLocales(): List<Locale>? {
        return if (showAndGet()) {
            // Returns the model's items after a confirmed close. These items include every edit
            // made in the table.
            tableModel.items
        } else {
            null
        }
    }

    override fun doValidate(): ValidationInfo? {
        // An error reported by the table while a cell is being edited takes precedence over the
        // row checks below.
        val onEditValidationInfo = table.onEditValidationInfo
        if (onEditValidationInfo != null) {
            return onEditValidationInfo
        }

        // Each Locale is destructured as (code, language), and only the first bad row is reported.
        // For example, ("fr", "") gives the emptyLanguage message for "fr", while a row with both
        // fields blank passes.
        for ((code, language) in tableModel.items) {
            if (language.isBlank() && !code.isBlank()) {
                return ValidationInfo(PmResourceBundle.message("LocaleEditor.validation.emptyLanguage", code))
            }
            if (language.isBlank().not() && code.isBlank()) {
                return ValidationInfo(PmResourceBundle.message("LocaleEditor.validation.emptyCode", language))
            }
        }

        return null
    }

    /**
     * stopEditing can leave the table still editing, and then the dialog stays open. isEnabled
     * keeps the button disabled for as long as a cell is being edited.
     */
    private inner class OkAction : DialogWrapper.OkAction() {
        override fun actionPerformed(e: ActionEvent?) {
            table.stopEditing()
            if (!table.isEditing) {
                super.actionPerformed(e)
            }
        }

        override fun isEnabled(): Boolean {
            return !table.isEditing
        }
    }

}
