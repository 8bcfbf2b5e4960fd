package com.telsaria.studio.intellij.ui.pm.locales

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.ui.TextFieldWithAutoCompletionListProvider
import com.intellij.util.ui.AbstractTableCellEditor
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.event.CellEditorListener
import javax.swing.event.ChangeEvent

/**
 * Edits a locale cell (a language or a code) in a text field that offers the provider's variants.
 * The value is committed only when the validator returns null for it; otherwise the cell stays
 * in editing. The reset callback runs when editing starts, is cancelled or ends with a value.
 */
class LocaleCellEditor(
        private val project: Project?,
        private val provider: TextFieldWithAutoCompletionListProvider<String>,
        private val validator: (JComponent, String) -> ValidationInfo?,
        private val resetValidation: () -> Unit
) : AbstractTableCellEditor() {

    private var textField: TextFieldWithAutoCompletion<String>? = null

    override fun getTableCellEditorComponent(table: JTable, value: Any?, isSelected: Boolean, row: Int, column: Int): Component {
        resetValidation()
        val field = TextFieldWithAutoCompletion(project, provider, false, value as String?)
        textField = field
        return field
    }

    override fun getCellEditorValue(): Any = textField?.text ?: ""

    override fun stopCellEditing(): Boolean {
        val field = textField ?: return super.stopCellEditing()
        if (validator(field, field.text) != null) {
            return false
        }
        resetValidation()
        return super.stopCellEditing()
    }

    override fun cancelCellEditing() {
        resetValidation()
        super.cancelCellEditing()
    }

    /**
     * Runs the listener after a value has been committed to the cell.
     */
    fun addEditingStoppedListener(listener: () -> Unit) {
        addCellEditorListener(object : CellEditorListener {
            override fun editingStopped(e: ChangeEvent) = listener()

            override fun editingCanceled(e: ChangeEvent) {
            }
        })
    }
}
