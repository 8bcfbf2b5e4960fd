/*
 * Edits a JsDependencies value as a table of path and type rows, one per JsDependency. The type
 * column is edited with a combo box offering two choices. activate loads the current value's
 * JsDependency children into the table, and buildValue creates a new JsDependencies from the rows
 * in table order, linked to the ancestor value.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel
import com.telsaria.studio.ui.sd.layout.model.prop.value.JsDependencies
import com.telsaria.studio.ui.sd.layout.model.prop.value.JsDependency
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.util.containers.ContainerUtil
import one.util.streamex.StreamEx
import javax.swing.DefaultCellEditor
import javax.swing.JComponent

class JsDependenciesEditor(project: Project) : ObjectPropertyEditableTableEditor(project) {

    override fun createCenterPanel(): JComponent? {
        val mainComponent = super.createCenterPanel()

        val applicability = arrayOf("JAVASCRIPT", "STYLESHEET")
        // Column 1 is "type", so it can only be set to one of these two values.
        val self = DefaultCellEditor(ComboBox(applicability))
        table.columnModel.getColumn(1).cellEditor = self

        return mainComponent
    }

    protected override fun createNewItem(): ValueModelBean<ValueModel> {
        // A new row wraps an empty JsDependency.
        return ValueModelBean(JsDependency())
    }

    protected override fun createColumnMetaInfo(): List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean<*>, *>> {
        return ContainerUtil.immutableList(
            *arrayOf<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean<*>, *>>(
                createStringEditableColumn("path"),
                createStringEditableColumn("type")
            )
        )
    }

    protected override fun buildValue(): ValueModel {
        val jsDependencies = JsDependencies()
        jsDependencies.ancestorModel = ancestorValue
        // Rows are copied in table order, and children of other types dropped by activate do not
        // come back.
        for (jsDependencyRow in model.data) {
            jsDependencies.children.add(jsDependencyRow.valueModel)
        }
        return jsDependencies
    }

    protected override fun activate() {
        // A null value shows an empty table rather than failing on children.
        if (value == null) {
            model.setData(emptyList<ValueModelBean<ValueModel>>())
            return
        }
        val children = value!!.children

        val data = StreamEx.of(children)
            .filter({ it is JsDependency })
            .map({ ValueModelBean<ValueModel>(it as JsDependency) })
            .toList()
        model.setData(data)
    }
}
