/*
 * Shows an editable two-column table of locales (language, code) whose cell editors offer
 * completion from a fixed list of known locales loaded once from a bundled JSON resource. Each
 * column's completion narrows itself using the value already in the other column. After an edit,
 * the other column is filled in when it is blank. Each editor's validator stores its result in
 * _onEditValidationInfo, and invokes onErrorCallback when the value is rejected.
 */
package com.telsaria.studio.intellij.ui.pm.locales

import com.telsaria.studio.backend.model.Locale
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.util.StudioUtils
import com.telsaria.studio.backend.util.toImmutableList
import com.telsaria.studio.backend.util.toMultiMap
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.ui.table.JBTable
import com.intellij.util.containers.MultiMap
import org.json.JSONArray
import javax.swing.JComponent

class LocalesTable(project: Project?,
                   private val platformVersion: String,
                   model: LocalesTableModel,
                   private val onErrorCallback: (() -> Unit)? = null
        ) : JBTable(model){

    /**
     * Holds the latest validation result from either editor; each editor's reset callback clears
     * it, and it is exposed read-only through onEditValidationInfo.
     */
    private var _onEditValidationInfo: ValidationInfo? = null
        private set
    val onEditValidationInfo: ValidationInfo?
        get() = _onEditValidationInfo

    /**
     * Completion for languages: if the selected row's code is known, only that code's language is
     * offered, whatever the prefix; otherwise it falls back to prefix matching over all known
     * languages, sorted.
     */
    private val languagesProvider = object : LocalesCompletionListProvider(languageToCodesMap.keySet().sorted()) {
        override fun getItems(prefix: String?, cached: Boolean, parameters: CompletionParameters?): Collection<String> {
            if (prefix == null) return emptyList()

            val selectedCode = getValueAt(this@LocalesTable.selectedRow, codesColumn) as String

            if (selectedCode.isNotBlank()) {
                val relatedLanguage = codeToLanguageMap[selectedCode]

                if (relatedLanguage != null) {
                   return listOf(relatedLanguage)
                }
            }

            return super.getItems(prefix, cached, parameters)
        }
    }

    /**
     * Completion for codes: with a non-blank language, every known code mapped to that language is
     * returned and the prefix is ignored, kept in the sorted order of myVariants; a language with
     * no codes yields an empty list.
     */
    private val codesProvider = object : LocalesCompletionListProvider(codeToLanguageMap.keys.sorted()) {
        override fun getItems(prefix: String?, cached: Boolean, parameters: CompletionParameters?): Collection<String> {
              if (prefix == null) return emptyList()

              val selectedLanguage = getValueAt(this@LocalesTable.selectedRow, languagesColumn) as String

              return if (selectedLanguage.isNotBlank()) {
                  val relatedCodes = languageToCodesMap[selectedLanguage].toSet()
                  return myVariants.asSequence()
                          .filter { code -> relatedCodes.contains(code) }
                          .toImmutableList()
              } else {
                  super.getItems(prefix, cached, parameters)
              }
        }
    }

    init {
        val languageColumn = columnModel.getColumn(languagesColumn)
        // The first lambda rejects blank languages and signals onErrorCallback; the second clears
        // the stored error.
        val languageCellEditor = LocaleCellEditor(
                project,
                languagesProvider,
                { type, value ->
                    _onEditValidationInfo = when {
                              value.isBlank() -> ValidationInfo(
                                      PmResourceBundle.message("LocaleEditor.localesTable.columns.language.validation.empty"),
                                      type
                              )
                              else -> null
                    }
                    if (_onEditValidationInfo != null) onErrorCallback?.invoke()
                    _onEditValidationInfo
                },
                {
                    _onEditValidationInfo = null
                }
        )

        // Fills a blank code only when the language maps to exactly one code; with zero or several
        // codes the cell stays blank for the user to pick.
        languageCellEditor.addEditingStoppedListener {
            val selectedRow = this.selectedRow

            val code = getValueAt(selectedRow, codesColumn) as String

            if (code.isBlank()) {
                val language = getValueAt(selectedRow, languagesColumn) as String
                val relatedCodes = languageToCodesMap[language]

                if (relatedCodes.size == 1) {
                    setValueAt(relatedCodes.first(), selectedRow, codesColumn)
                }
            }
        }

        languageColumn.cellEditor = languageCellEditor

        val codeColumn = columnModel.getColumn(codesColumn)
        // Code validation depends on platformVersion, through validateCode.
        val codeCellEditor = LocaleCellEditor(
                project,
                codesProvider,
                { type, value ->
                    _onEditValidationInfo = validateCode(value, type)
                    if (_onEditValidationInfo != null) onErrorCallback?.invoke()
                    _onEditValidationInfo
                },
                {
                    _onEditValidationInfo = null
                }
        )

        // Fills a blank language from the code; for an unknown code the map lookup gives null, and
        // that null is what gets set.
        codeCellEditor.addEditingStoppedListener {
            val selectedRow = this.selectedRow

            val language = getValueAt(selectedRow, languagesColumn) as String

            if (language.isBlank()) {
                val code = getValueAt(selectedRow, codesColumn) as String
                val relatedLanguage = codeToLanguageMap[code]

                setValueAt(relatedLanguage, selectedRow, languagesColumn)
            }
        }
        codeColumn.cellEditor = codeCellEditor
    }

    /**
     * Asks the active cell editor to commit its value; does nothing when no cell is being edited.
     */
    override fun stopEditing() {
        cellEditor?.stopCellEditing()
    }

    fun removeSelectedRow() {
        // Cancelling first discards any pending editor value, so it is not written back after the
        // row is gone.
        cellEditor?.cancelCellEditing()
        val row = selectedRow

        // selectedRow is -1 when nothing is selected, so nothing is removed then.
        if (row >= 0) {
            (model as LocalesTableModel).removeRow(row)
        }
    }

    /**
     * Maps each result of StudioUtils.validateLocaleCode to null when valid, or to a message
     * attached to the editor component.
     */
    private fun validateCode(code: String, type: JComponent) : ValidationInfo?
            = when(StudioUtils.validateLocaleCode(code, platformVersion)) {
        StudioUtils.LocaleCodeValidationResult.VALID -> null
        StudioUtils.LocaleCodeValidationResult.EMPTY -> ValidationInfo(
                PmResourceBundle.message("LocaleEditor.localesTable.columns.code.validation.empty"),
                type
        )
        StudioUtils.LocaleCodeValidationResult.INVALID -> ValidationInfo(
                PmResourceBundle.message("LocaleEditor.localesTable.columns.code.validation.invalid"),
                type
        )
    }

    /**
     * Makes the provider's candidate list readable from outside as variants.
     */
    open class LocalesCompletionListProvider(variants: List<String>)  : TextFieldWithAutoCompletion.StringsCompletionProvider(variants, null) {
        val variants : Collection<String>
            get() = myVariants
    }

    companion object {
        /**
         * Column indices must match the column order in LocalesTableModel, language first.
         */
        private const val languagesColumn = 0
        private const val codesColumn = 1

        /**
         * One language can own several codes, while each code maps back to a single language; if a
         * code repeats in the JSON, associate keeps the last entry.
         */
        private val languageToCodesMap: MultiMap<String, String>
        private val codeToLanguageMap: Map<String, String>

        // Known locales are loaded once from the bundled resource
        init {
            val localesUrl = LocalesTable::class.java.getResource("/locales.json")
            // The resource is read whole and parsed as a JSON array of objects; missing code or
            // language fields become empty strings through optString.
            val localesArray = JSONArray(String(localesUrl.readBytes()))

            val locales = (0 until localesArray.length())
                    .map { localesArray.optJSONObject(it) }
                    .map { Locale(it.optString("code"), it.optString("language")) }

            languageToCodesMap = locales.toMultiMap(Locale::language, Locale::code)
            codeToLanguageMap = locales.associate { it.code to it.language }
        }
    }
}
