/*
 * Edits a list of items in a table dialog with add and remove toolbar buttons and exposes the
 * edited rows through resultItems. Subclasses supply the columns, the value for each new row and
 * the validation rules. Building the dialog forces the lazy chain: center panel, decorated table,
 * table, all over one model. Pressing OK starts validation and keeps the dialog open while errors
 * remain.
 */
package com.telsaria.studio.intellij.ui.menu

import com.telsaria.studio.backend.model.menu.Permission
import com.telsaria.studio.intellij.ui.ValidationSupport
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper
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

abstract class TableDialog<T> constructor(project: Project, items: List<T>, title: String) : CubaDialogWrapper(project) {

    private val validationSupport = ValidationSupport(::doValidation, ::setErrorText, disposable)

    /**
     * Column layout comes from the subclass through createColumnMetaInfo.
     */
    internal val model: CubaAbstractTableModel<T> = object : CubaAbstractTableModel<T>(items) {
        init {
            init()
        }

        override fun createColumnMetaInfo() = this@TableDialog.createColumnMetaInfo()
    }
    internal val table: JBTable by lazy {
        JBTable(model)
                .apply {
                    // Cells of PermissionType columns are edited with a combo box.
                    setDefaultEditor(Permission.PermissionType::class.java, ComboBoxTableCellEditor())
                    rowHeight = JBUI.scale(32)
                }
    }

    internal val decoratedTable: JPanel by lazy {
        ToolbarDecorator.createDecorator(table).apply {
            setAddAction { _ ->
                val row = table.selectedRow

                // Commits any open edit before the insert shifts row indices.
                table.cellEditor?.stopCellEditing()

                // With row 2 selected, the new row goes to index 3 and is selected; with nothing
                // selected it is appended and the last row is selected.
                if (row >= 0) {
                    model.addRow(row + 1, newValue())
                    TableUtil.selectRows(table, intArrayOf(row + 1))
                } else {
                    model.addRow(newValue())
                    TableUtil.selectRows(table, intArrayOf(model.data.size - 1))
                }
            }

            setRemoveAction{ _ ->
                val row = table.selectedRow
                // Drops the open editor so it cannot write into a row that moves after removal.
                table.removeEditor()
                table.clearSelection()

                model.removeRow(row)

                // Removing row 4 of 5 leaves 4 rows, so row 3 is selected; removing row 1 of 5
                // selects the new row 1.
                if (model.data.isNotEmpty()) {
                    if (model.data.size > row) {
                        TableUtil.selectRows(table, intArrayOf(row))
                    } else {
                        TableUtil.selectRows(table, intArrayOf(row - 1))
                    }
                }
            }

            setToolbarPosition(ActionToolbarPosition.TOP)
        }
                .createPanel()
    }

    val resultItems: List<T>
        get() = model.data

    private val centerPanel: JPanel by lazy {
        JPanel(BorderLayout()).apply {
            add(decoratedTable, BorderLayout.CENTER)

            preferredSize = Dimension(320, 180)
            minimumSize = preferredSize
        }
    }

    init {
        // Runs after the model is built, because DialogWrapper init asks for the center panel,
        // which creates the table over the model.
        super.init()
        super.setTitle(title)
    }

    override fun createCenterPanel(): JComponent = centerPanel

    protected abstract fun createColumnMetaInfo():
            List<CubaAbstractTableModel.ColumnMetaInfo<T, out Any?>>

    protected abstract fun newValue(): T

    /**
     * Once validateAll returns no errors, validation stops until the next OK press starts it
     * again.
     */
    internal fun doValidation(): List<ValidationInfo> {
        val validations = validateAll()
        if (validations.isEmpty()) {
            validationSupport.stopValidation()
        }
        return validations
    }

    override fun doOKAction() {
        validationSupport.startValidation()

        if (validationSupport.hasErrors()) {
            return
        }

        super.doOKAction()
    }

    protected abstract fun validateAll(): List<ValidationInfo>

}
