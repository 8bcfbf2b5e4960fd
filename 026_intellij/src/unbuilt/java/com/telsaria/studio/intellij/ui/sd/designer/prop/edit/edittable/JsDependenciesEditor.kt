/*
 * A table dialog that edits a list of JS dependency rows, each with a path and a type. activate
 * loads the JsDependency children of the current value as rows. buildValue packs the rows into a
 * fresh JsDependencies that inherits ancestorValue. The type column is edited through a combo box
 * rather than free text.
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
import javax.swing.DefaultCellEditor
import javax.swing.JComponent
import one.util.streamex.StreamEx

class JsDependenciesEditor(project: Project): ObjectPropertyEditableTableEditor(project) {
    override fun createCenterPanel(): JComponent? {
        val component = super.createCenterPanel()
        // These two strings are the only choices for column 1, which is "type" in the order set by
        // createColumnMetaInfo.
        val ss = arrayOf("JAVASCRIPT", "STYLESHEET")
        val box = ComboBox<Any?>(ss)
        val editor = DefaultCellEditor(box)
        table.columnModel.getColumn(1).cellEditor = editor
        return component
    }

    override fun createNewItem(): ValueModelBean<ValueModel> {
        return ValueModelBean(JsDependency())
    }

    override fun createColumnMetaInfo(): List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean<*>, *>> {
        return ContainerUtil.immutableList(
                createStringEditableColumn("path"),
                createStringEditableColumn("type"))!!
    }

    /**
     * Each row's own model object is added, so edits made in the table show up in the built value,
     * and child order follows row order.
     */
    override fun buildValue(): ValueModel {
        val dependencies = JsDependencies()
        dependencies.ancestorModel = ancestorValue
        for (bean in model.data) {
            dependencies.children.add(bean.valueModel)
        }
        return dependencies
    }

    override fun activate() {
        // A null value gives an empty table instead of failing.
        if (value == null) {
            model.data = emptyList<Any>()
            return
        }

        // Children of any other kind are skipped, so buildValue does not carry them into the
        // rebuilt value.
        model.data = StreamEx.of(value!!.children)
                .filter { i -> i is JsDependency }
                .map { i -> ValueModelBean<ValueModel>(i) as ValueModelBean<*> }
                .toList()
    }
}
