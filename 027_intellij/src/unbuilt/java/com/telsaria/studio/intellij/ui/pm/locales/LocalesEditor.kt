/*
 * Dialog that edits the project's locale list and each locale's data format strings, and returns
 * both through result when OK succeeds. The table model is built from the parsed localesString,
 * and initDataFormats then copies the incoming dataFormats messages into each locale's own map.
 * The data formats panel shows the selected row's map. The selection listener writes the panel
 * back into the previously selected locale before loading the new one. On OK, the selected row is
 * saved too, and every locale's map is merged back into one message per key. While a table cell is
 * being edited, OK and Enter are held back until editing stops.
 */
package com.telsaria.studio.intellij.ui.pm.locales

import com.telsaria.studio.backend.model.LocMessage
import com.telsaria.studio.backend.model.Locale
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.ItemEvent
import java.awt.event.KeyEvent
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.KeyStroke
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import java.util.LinkedHashMap

class LocalesEditor(project: Project?,
                    localesVisible: Boolean,
                    localesString: String,
                    private val dataFormats: Map<String, LocMessage>
) : CubaDialogWrapper(project) {

    private val selectVisibleCheckbox =
            JBCheckBox(PmResourceBundle.message("ProjectPropertiesPage.localeSelectVisible"), localesVisible)

    internal val tableModel = LocalesTableModel(Locale.fromString(localesString))
    /**
     * The callback turns on validation tracking once the table reports an edit, so doValidate runs
     * from then on.
     */
    internal val table = LocalesTable(tableModel) { startTrackingValidation() }

    private val tablePanel = ToolbarDecorator.createDecorator(table)
            .setMinimumSize(Dimension(200, 110))
            .setPreferredSize(Dimension(200, 220))
            .setRemoveAction { _ ->
                table.removeSelectedRow()
            }.createPanel()

    internal val dataFormatsPanel = DataFormatsPanel()

    private val okAction = OkAction()
    /**
     * Locale whose data formats the panel currently shows; the selection listener saves the panel
     * into it before switching rows.
     */
    private var previousSelectedLocale = if (table.selectedRow > 0)
        tableModel.getItem(table.selectedRow) else null

    /**
     * Set only by doOKAction, so reading it after Cancel throws
     * UninitializedPropertyAccessException.
     */
    lateinit var result: Triple<Boolean, List<Locale>, Map<String, LocMessage>>

    init {
        // Runs after all the field initializers above, so createCenterPanel and the Enter
        // rebinding in init can use the table and panels.
        init()

        title = PmResourceBundle.message("LocaleEditor.title")
    }

    override fun init() {
        super.init()

        // Enter finishes cell editing first, otherwise it triggers the OK action
        rootPane.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
        // Rebinds Enter for any focused child, so an open cell edit is committed before the dialog
        // can close.
        rootPane.registerKeyboardAction(object : ActionListener {
            override fun actionPerformed(e: ActionEvent?) {
                if (table.isEditing) {
                    table.stopEditing()
                } else {
                    okAction.actionPerformed(e)
                }
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    }

    override fun createCenterPanel(): JComponent? {
        val panel = JBPanel<JBPanel<*>>(StudioMigLayout(LC().insets("0px"))).withPreferredWidth(600)

        panel.add(selectVisibleCheckbox, CC().wrap())
        panel.add(JBLabel(PmResourceBundle.message("LocaleEditor.defaultLocaleHint")), CC().wrap())
        panel.add(tablePanel, CC().grow().push().wrap())

        val dataFormatsPanelLayout = CardLayout()
        val dataFormatsCardPanel = JBPanel<JBPanel<*>>(dataFormatsPanelLayout)
        // CardLayout shows the first card added, so the data formats stay hidden until the
        // checkbox is ticked.
        dataFormatsCardPanel.add(JBPanel<JBPanel<*>>(), EMPTY)
        dataFormatsCardPanel.add(dataFormatsPanel, DATA_FORMATS)

        val showDataFormatsCheckbox = JBCheckBox(PmResourceBundle.message("LocaleEditor.showDataFormatStrings"))
        showDataFormatsCheckbox.addItemListener { e ->
            val cardName = if (e.stateChange == ItemEvent.SELECTED) DATA_FORMATS else EMPTY
            dataFormatsPanelLayout.show(dataFormatsCardPanel, cardName)
        }
        panel.add(showDataFormatsCheckbox, CC().wrap())

        panel.add(dataFormatsCardPanel, CC().grow().push().wrap())
        // Fills each locale's dataFormats before any selection event can load a locale into the
        // panel.
        initDataFormats()


        table.selectionModel.addListSelectionListener(object : ListSelectionListener {
            override fun valueChanged(e: ListSelectionEvent) {
                // Saves the panel's edits into the locale being left; without this, switching rows
                // would drop them.
                previousSelectedLocale?.dataFormats = dataFormatsPanel.values

                val selectedRow = table.selectedRow
                // selectedRow is -1 when nothing is selected, and the panel then gets null.
                val item = if (selectedRow >= 0) tableModel.getItem(selectedRow) else null

                dataFormatsPanel.updateFields(item)
                previousSelectedLocale = item
            }
        })

        return panel
    }

    override fun getPreferredFocusedComponent(): JComponent {
        return table
    }

    override fun getOKAction(): Action {
        return okAction
    }

    override fun doValidate(): ValidationInfo? {
        val tableValidationInfo = table.onEditValidationInfo
        if (tableValidationInfo != null)
            return tableValidationInfo

        // Only rows with exactly one blank field fail, so a fully blank row, as added by addRow,
        // passes. The first failing row decides the message.
        for ((code, language) in tableModel.items) {
            if (language.isBlank() && !code.isBlank()) {
                return ValidationInfo(PmResourceBundle.message("LocaleEditor.validation.emptyLanguage", code))
            }
            if (!language.isBlank() && code.isBlank()) {
                return ValidationInfo(PmResourceBundle.message("LocaleEditor.validation.emptyCode", language))
            }
        }
        return null
    }

    override fun doOKAction() {
        // Guards direct calls while a cell is still being edited, matching OkAction.isEnabled.
        if (!okAction.isEnabled) return

        val selectedRow = table.selectedRow
        if (selectedRow >= 0) {
            // The selection listener saves only when the selection changes, so the row that is
            // still selected must be saved here.
            tableModel.getItem(selectedRow).dataFormats = dataFormatsPanel.values.toMutableMap()
        }

        // Keeps the DATA_FORMAT_KEYS order in the result.
        val mergedDataFormats = LinkedHashMap<String, LocMessage>()
        val locales = tableModel.items
        locales.forEach(fun(locale) {
            val code = locale.code
            val localizedDataFormats = locale.dataFormats
            DATA_FORMAT_KEYS.forEach {
                // Empty strings become null, so a blank field stores null rather than "".
                val localizedValue = localizedDataFormats[it].takeUnless { it.isNullOrEmpty() }
                var message = mergedDataFormats[it]
                // The first locale in table order creates each key's message through
                // createDefaultMsg, mirroring initDataFormats, which reads the first locale from
                // "default". Later locales add their value under their own code. For example, with
                // locales en and ru and dateFormat values "dd/MM" and "", en creates the message
                // with "dd/MM" and ru sets values["ru"] to null.
                if (message == null) {
                    message = LocMessage.createDefaultMsg(it, localizedValue)
                    mergedDataFormats.put(it, message)
                } else {
                    message.values[code] = localizedValue
                }
            }
        })

        result = Triple(selectVisibleCheckbox.isSelected, tableModel.items, mergedDataFormats)
        close(0)
    }

    private fun initDataFormats() {
        var position = 0

        tableModel.items.forEach { locale ->
            for (key in DATA_FORMAT_KEYS) {
                val message = dataFormats[key]
                if (message != null) {
                    // The first locale reads the default messages
                    val code = if (position == 0) "default" else locale.code
                    // A key missing from dataFormats, or a message with no value for this code,
                    // leaves the locale's map as it was.
                    val defaultDataFormat = message.values[code]

                    if (defaultDataFormat != null) {
                        locale.dataFormats[key] = defaultDataFormat
                    }
                }
            }
            position++
        }
    }

    companion object {
        @JvmField
        val DATA_FORMAT_KEYS = arrayOf(
                "numberDecimalSeparator", "numberGroupingSeparator",
                "integerFormat", "doubleFormat", "decimalFormat",
                "dateTimeFormat", "dateFormat", "timeFormat",
                "trueString", "falseString")

        private const val EMPTY = "empty"
        private const val DATA_FORMATS = "data_formats"
    }

    private inner class OkAction : DialogWrapper.OkAction() {

        /**
         * If stopEditing leaves the table still editing, the dialog stays open; only a finished
         * edit reaches the default OK handling.
         */
        override fun actionPerformed(e: ActionEvent?) {
            table.stopEditing()
            if (!table.isEditing)
                super.actionPerformed(e)
        }

        /**
         * OK stays disabled while a cell editor is active.
         */
        override fun isEnabled(): Boolean {
            return !table.isEditing
        }
    }
}
