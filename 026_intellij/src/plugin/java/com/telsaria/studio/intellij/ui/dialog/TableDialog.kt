/*
 * An abstract dialog for editing a list of rows in a table, with add and remove toolbar buttons,
 * that hands back the edited list. Subclasses supply the columns, the value for a new row and the
 * validation rules. The starting items go into the table model, and the toolbar actions change
 * that model and then reselect a row. On OK, text still being typed is committed and validation
 * runs; the dialog closes only when validation finds no errors.
 */
package com.telsaria.studio.intellij.ui.dialog

import com.telsaria.studio.backend.model.menu.Permission
import com.telsaria.studio.intellij.ui.ValidationSupport
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.TableUtil
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.table.ComboBoxTableCellEditor

import java.awt.BorderLayout
import java.awt.Dimension

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

abstract class TableDialog<T> (
        project: Project?,
        items: List<T>,
        title: String
) : CubaDialogWrapper(project) {

    private val validationSupport = ValidationSupport(::doValidation, ::setErrorText, disposable)
    /**
     * The columns come from the subclass's createColumnMetaInfo, which the model calls when it
     * initialises.
     */
    private val model = object : CubaAbstractTableModel<T>(items) {
        init {
            init()
        }

        override fun createColumnMetaInfo() = this@TableDialog.createColumnMetaInfo()
    }

    private val table: JBTable by lazy {
        JBTable(model).apply {
            setDefaultEditor(Permission.PermissionType::class.java, ComboBoxTableCellEditor())
            rowHeight = JBUI.scale(32)
        }
    }
    /**
     * The table is built lazily, on first access, when the center panel is requested.
     */
    private val decoratedTable: JPanel by lazy {
        val decorator = ToolbarDecorator.createDecorator(table)
        // Any open edit is committed first. With a row selected, the new row goes just below it:
        // with row 2 selected, the row is inserted at 3 and 3 is selected. Without a selection it
        // is appended and the last row is selected.
        decorator.setAddAction {
            val selectedRow = table.selectedRow
            table.cellEditor?.stopCellEditing()
            if (selectedRow >= 0) {
                model.addRow(selectedRow + 1, newValue())
                TableUtil.selectRows(table, IntArray(1, { selectedRow + 1 }))
            } else {
                model.addRow(newValue())
                TableUtil.selectRows (table, IntArray(1, { model.data.size - 1 }))
            }
        }
        decorator.setRemoveAction {
            val selectedRow = table.selectedRow
            table.removeEditor()
            table.clearSelection()
            model.removeRow(selectedRow)
            // The same index stays selected. If the last row was removed, the row above it is
            // selected: removing index 2 of 3 rows leaves 2 rows, so 1 is selected.
            if (model.data.isNotEmpty()) {
                if (model.data.size > selectedRow) {
                    TableUtil.selectRows(table, IntArray(1, { selectedRow }))
                } else {
                    TableUtil.selectRows(table, IntArray(1, { selectedRow - 1 }))
                }
            }
        }
        decorator.setToolbarPosition(ActionToolbarPosition.TOP)

        decorator.createPanel()
    }

    private val centerPanel: JPanel by lazy {
        JPanel(BorderLayout()).apply {
            add(decoratedTable, BorderLayout.CENTER)
            preferredSize = Dimension(320, 180)
            minimumSize = preferredSize
        }
    }

    init {
        // super.init() builds the dialog and calls createCenterPanel, which triggers the lazy
        // panels.
        super.init()
        super.setTitle(title)
    }

    override fun createCenterPanel(): JComponent = centerPanel

    fun getResultItems(): List<T> = model.data

    protected abstract fun createColumnMetaInfo(): List<CubaAbstractTableModel.ColumnMetaInfo<T, *>>
    protected abstract fun newValue(): T

    internal fun doValidation(): List<ValidationInfo> {
        val list = validateAll()
        // Once every rule passes, validation is stopped.
        if (list.isEmpty()) {
            validationSupport.stopValidation()
        }
        return list
    }

    protected abstract fun validateAll(): List<ValidationInfo>

    override fun doOKAction() {
        // Commit text still being typed in a cell editor before validating
        val editorComponent = table.editorComponent
        if (editorComponent is JTextField) {
            model.setValueAt(editorComponent.text, table.selectedRow, table.selectedColumn)
        }
        // If validation reports any error, OK returns early and the dialog stays open.
        validationSupport.startValidation()
        if (validationSupport.hasErrors()) {
            return
        }
        super.doOKAction()
    }
}
