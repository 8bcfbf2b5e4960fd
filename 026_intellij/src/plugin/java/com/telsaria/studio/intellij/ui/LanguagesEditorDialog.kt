/*
 * Dialog that edits a list of locales in a table and returns the confirmed list from
 * showAndGetLocales. Confirmation depends on the table: the custom OK action and the Enter key
 * binding both end any cell edit before closing. Validation rejects an edit error reported by the
 * table, an empty list, and rows with a blank language or code.
 */
package com.telsaria.studio.intellij.ui

import com.telsaria.studio.backend.model.Locale
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper
import com.telsaria.studio.intellij.ui.pm.locales.LocalesTable
import com.telsaria.studio.intellij.ui.pm.locales.LocalesTableModel
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBLabel
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke
import net.miginfocom.layout.CC

internal class LanguagesEditorDialog(
        platformVersion: String,
        locales: List<Locale>
) : CubaDialogWrapper(null, false) {
    /**
     * The table shows and edits this model, and the result is read back from its items.
     */
    private val tableModel = LocalesTableModel(locales)
    private val okAction = OkAction()
    /**
     * Gets the first open project, or null when none is open.
     */
    internal val table: LocalesTable = LocalesTable(
            ProjectUtil.getOpenProjects().firstOrNull(),
            platformVersion,
            tableModel
    )

    private val localesEditor: JPanel = ToolbarDecorator.createDecorator(table).createPanel()

    /**
     * This block must stay below the field declarations. init() builds the center panel from
     * localesEditor, which is still null until its initializer has run.
     */
    init {
        init()
        title = PmResourceBundle.message("ProjectPropertiesPage.locales.editor.title")
    }

    override fun init() {
        super.init()
        // Enter finishes cell editing first and only then confirms the dialog
        rootPane.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
        rootPane.registerKeyboardAction({
            if (table.isEditing) {
                table.stopEditing()
            } else {
                okAction.actionPerformed(it)
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    }

    override fun createCenterPanel(): JComponent = StudioMigPanel().withPreferredSize(500, 400).apply {
        add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.languagesGroup.dialog.description")).apply {
            setAllowAutoWrapping(true)
        }, CC().grow().wrap())
        add(localesEditor, CC().grow().push())
    }

    override fun getOKAction(): Action = okAction

    /**
     * Returns null when the dialog is cancelled.
     */
    fun showAndGetLocales() = if (showAndGet()) tableModel.items else null

    override fun doValidate(): ValidationInfo? {
        // A pending edit error from the table takes priority over the row checks.
        table.onEditValidationInfo?.let { return it }
        if (tableModel.items.isEmpty()) {
            return ValidationInfo(PmResourceBundle.message("LocaleEditor.validation.emptyLocales"))
        }
        // The first invalid row ends the check; a row with both language and code filled passes.
        tableModel.items.forEach { locale ->
            val (language, code) = locale
            when {
                code.isBlank() && language.isBlank() -> return ValidationInfo(PmResourceBundle.message("LocaleEditor.validation.allEmpty"))
                code.isBlank() && language.isNotBlank() -> return ValidationInfo(PmResourceBundle.message("LocaleEditor.validation.emptyLanguage", language))
                code.isNotBlank() && language.isBlank() -> return ValidationInfo(PmResourceBundle.message("LocaleEditor.validation.emptyCode", code))
            }
        }
        return null
    }

    private inner class OkAction : DialogWrapper.OkAction() {
        override fun actionPerformed(e: ActionEvent?) {
            // If editing is still active after the stop attempt, the dialog stays open.
            table.stopEditing()
            if (!table.isEditing) {
                super.actionPerformed(e)
            }
        }

        /**
         * The OK button stays disabled while a cell is being edited.
         */
        override fun isEnabled(): Boolean = !table.isEditing
    }
}
