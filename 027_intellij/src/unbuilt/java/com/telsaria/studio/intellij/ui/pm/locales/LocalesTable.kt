/*
 * Edits a list of locales as language and code pairs in a Swing table, with completion and
 * validation in both columns. The companion object parses a bundled JSON list once and builds two
 * lookups, language to codes and code to language, which both completion providers and both editor
 * listeners read. Each column's LocaleCellEditor runs a validator that stores its verdict in
 * onEditValidationInfo and calls onErrorCallback on failure, while its reset lambda clears the
 * verdict. When an edit stops, that column's listener fills the other column of the selected row
 * if that cell is blank and the lookup gives an answer.
 */
package com.telsaria.studio.intellij.ui.pm.locales

import com.telsaria.studio.backend.model.Locale
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.util.toImmutableList
import com.telsaria.studio.backend.util.toMultiMap
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.TextFieldWithAutoCompletion.StringsCompletionProvider
import com.intellij.ui.table.JBTable
import javax.swing.JComponent
import javax.swing.event.CellEditorListener
import javax.swing.event.ChangeEvent
import kotlinx.serialization.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.getContextualOrDefault
import org.apache.commons.lang3.LocaleUtils

class LocalesTable(
    model: LocalesTableModel,
    private val onErrorCallback: (() -> Unit)? = null
) : JBTable(model) {

    /**
     * Holds the verdict of the last validation by either column's editor. Null means that edit
     * passed or the editor was reset.
     */
    var onEditValidationInfo: ValidationInfo? = null
        private set

    /**
     * Suggests language names, but a row that already has a code is offered only that code's
     * language, whatever the typed prefix.
     */
    private val languagesProvider = object : StringsCompletionProvider(languageToCodesMap.keySet(), null) {
        override fun getItems(prefix: String?, cached: Boolean, parameters: CompletionParameters?): Collection<String> {
            // With no prefix there is nothing to match, so no suggestions are given.
            if (prefix == null) {
                return listOf()
            }

            // A chosen code leaves only its own language to suggest
            val selectedCode = getValueAt(selectedRow, codesColumn) as String
            if (selectedCode.isNotBlank()) {
                val language = codeToLanguageMap[selectedCode]
                if (language != null) {
                    return listOf(language)
                } else {
                    // A code missing from the lookup raises an error notification and then falls
                    // through to the unfiltered suggestions below.
                    CubaNotificationsManager.error("Internal error in LocalesTable: cannot find language for '$selectedCode'")
                }
            }

            return super.getItems(prefix, cached, parameters)
        }
    }

    private val codesProvider = object : StringsCompletionProvider(codeToLanguageMap.keys, null) {
        override fun getItems(prefix: String?, cached: Boolean, parameters: CompletionParameters?): Collection<String> {
            if (prefix == null) {
                return listOf()
            }

            // A chosen language limits the suggestions to its codes
            val selectedLanguage = getValueAt(selectedRow, languagesColumn) as String
            if (selectedLanguage.isNotBlank()) {
                // The prefix is ignored here. For a language mapped to two codes, only those two
                // variants are returned.
                val codesForLanguage = languageToCodesMap[selectedLanguage].toSet()
                return myVariants.asSequence()
                        .filter { codesForLanguage.contains(it) }
                        .toImmutableList()
            }

            return super.getItems(prefix, cached, parameters)
        }
    }

    init {
        val languageColumn = columnModel.getColumn(languagesColumn)
        val languageCellEditor = LocaleCellEditor(languagesProvider, { component, value ->
            onEditValidationInfo = if (value.isBlank()) {
                ValidationInfo(PmResourceBundle.message("LocaleEditor.localesTable.columns.language.validation.empty"), component)
            } else {
                null
            }
            if (onEditValidationInfo != null) {
                onErrorCallback?.invoke()
            }
            onEditValidationInfo
        }, {
            onEditValidationInfo = null
        })
        languageCellEditor.addCellEditorListener(object : CellEditorListener {
            // Fills in the code when the chosen language has exactly one
            override fun editingStopped(e: ChangeEvent) {
                val selectedRow = selectedRow
                val selectedCode = getValueAt(selectedRow, codesColumn) as String
                if (selectedCode.isBlank()) {
                    val selectedLanguage = getValueAt(selectedRow, languagesColumn) as String
                    val codes = languageToCodesMap[selectedLanguage]
                    // This applies only when the lookup gives exactly one code. With two or more
                    // codes the cell stays blank, so the user has to pick one.
                    if (codes.size == 1) {
                        setValueAt(codes.first(), selectedRow, codesColumn)
                    }
                }
            }

            override fun editingCanceled(e: ChangeEvent) {

            }
        })
        languageColumn.cellEditor = languageCellEditor

        val codeColumn = columnModel.getColumn(codesColumn)
        val codeCellEditor = LocaleCellEditor(codesProvider, { component, value ->
            onEditValidationInfo = validateCode(value, component)
            if (onEditValidationInfo != null) {
                onErrorCallback?.invoke()
            }
            onEditValidationInfo
        }, {
            onEditValidationInfo = null
        })
        codeCellEditor.addCellEditorListener(object : CellEditorListener {
            // Fills in the language of the chosen code when none is set
            override fun editingStopped(e: ChangeEvent) {
                val selectedRow = selectedRow
                val selectedLanguage = getValueAt(selectedRow, languagesColumn) as String
                if (selectedLanguage.isBlank()) {
                    val selectedCode = getValueAt(selectedRow, codesColumn) as String
                    val language = codeToLanguageMap[selectedCode]
                    // If the code is not in the lookup, the language cell stays blank.
                    if (language != null) setValueAt(language, selectedRow, languagesColumn)
                }
            }

            override fun editingCanceled(e: ChangeEvent) {
            }
        })
        codeColumn.cellEditor = codeCellEditor
    }

    fun stopEditing() {
        // Commits any pending edit to the model, which also runs that column's editingStopped
        // listener.
        cellEditor?.stopCellEditing()
    }

    fun removeSelectedRow() {
        // Cancels the edit before removing the row, so the editor does not write its value into a
        // row that is removed or shifted.
        cellEditor?.cancelCellEditing()

        val selectedRow = selectedRow
        // selectedRow is -1 when nothing is selected, and in that case nothing is removed.
        if (selectedRow >= 0) {
            (model as LocalesTableModel).removeRow(selectedRow)
        }
    }

    private fun validateCode(code: String?, component: JComponent): ValidationInfo? {
        return try {
            if (code.isNullOrBlank()) {
                ValidationInfo(PmResourceBundle.message("LocaleEditor.localesTable.columns.code.validation.empty"), component)
            } else {
                // The parsed locale is discarded. The call is made only for the
                // IllegalArgumentException that invalid text throws, which the catch below turns
                // into a message.
                LocaleUtils.toLocale(code)
                null
            }
        } catch (ve: IllegalArgumentException) {
            ValidationInfo(PmResourceBundle.message("LocaleEditor.localesTable.columns.code.validation.invalid"), component)
        }
    }

    companion object {

        /**
         * These column indexes are shared by the providers, the listeners and getValueAt, so they
         * must match the column order of LocalesTableModel.
         */
        private const val languagesColumn = 0
        private const val codesColumn = 1

        /**
         * The JSON list is parsed once, when the companion object is first initialized. All tables
         * share the result.
         */
        private val locales = Json.parse(
                Json.context.getContextualOrDefault(Locale::class).list,
                LocalesTable::class.java.getResource("/locales.json").readText()
        )

        /**
         * Groups codes by language, so one language can map to several codes.
         */
        private val languageToCodesMap = locales.toMultiMap(Locale::language, Locale::code)
        /**
         * If two entries share a code, associate keeps the language of the later entry.
         */
        private val codeToLanguageMap = locales.associate { it.code to it.language }
    }

}
