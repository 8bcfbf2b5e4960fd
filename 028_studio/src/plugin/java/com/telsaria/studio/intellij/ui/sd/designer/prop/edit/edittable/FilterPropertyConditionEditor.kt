/*
 * Edits a FilterPropertyCondition as a table whose rows each wrap a FilterPropertyItem with name,
 * caption, paramWhere and paramView columns. activate loads the item children of the current value
 * into the table and sets per-column cell editors. collectValidateInfo checks every row for a
 * name. buildValue creates a new condition from the table rows in order, linked to the ancestor
 * value.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.EntityAttributeCellEditor
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.LocMessageCellEditor
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.SelectCellEditor
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyCondition
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyItem
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.util.containers.ContainerUtil
import one.util.streamex.StreamEx

class FilterPropertyConditionEditor(project: Project) : ObjectPropertyEditableTableEditor(project) {

    protected override fun createNewItem(): ValueModelBean<*> {
        // A new row starts from an empty FilterPropertyItem.
        return ValueModelBean(FilterPropertyItem())
    }

    protected override fun createColumnMetaInfo(): List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean<*>, *>> {
        // Column order matters: activate sets editors by index, so columns 0, 1 and 3 must stay
        // name, caption and paramView.
        return ContainerUtil.immutableList(*arrayOf<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean<*>, *>>(
            createStringEditableColumn("name"),
            createStringEditableColumn("caption"),
            createStringEditableColumn("paramWhere"),
            createStringEditableColumn("paramView")
        ))
    }

    override fun collectValidateInfo(info: MutableList<ValidationInfo>) {
        // Each row without a name adds its own message, so two blank rows give two identical
        // entries.
        for (bean in model.data) {
            if ((bean.getPropertyValue("name") as String?).isNullOrEmpty()) {
                info.add(ValidationInfo("Field name is required"))
            }
        }
    }

    override fun buildValue(): ValueModel {
        val filterPropertyCondition = FilterPropertyCondition()
        filterPropertyCondition.ancestorModel = ancestorValue
        // Only table rows become children, so any child of the old value that was not a
        // FilterPropertyItem is absent from the result.
        for (row in model.data) {
            filterPropertyCondition.children.add(row.valueModel)
        }
        return filterPropertyCondition
    }

    override fun activate() {

        // Column 2 (paramWhere) keeps the default string editor, because only columns 0, 1 and 3
        // are replaced here.
        table.columnModel.getColumn(0).cellEditor = EntityAttributeCellEditor(
            project, dataAwarePropertyUtils)

        table.columnModel.getColumn(1).cellEditor = LocMessageCellEditor(
            ScreenLocMessageField(project, screen))
        // With no entity, the list holds only the empty choice added next.
        var viewNames: MutableList<String?> = if (entity != null) {
            entity?.views!!.map({ view -> view?.name }).toMutableList()
        } else {
            mutableListOf<String?>()
        }
        // The leading empty string lets the user leave paramView unset.
        viewNames.add(0, "")
        table.columnModel.getColumn(3).cellEditor = SelectCellEditor(viewNames)

        // A missing value shows an empty table.
        if (value == null) {
            model.setData(emptyList<ValueModelBean<ValueModel>>())
            return
        }
        val children = value!!.children

        val data = StreamEx.of(children)
            .filter({ it is FilterPropertyItem })
            .map({ ValueModelBean<ValueModel>(it as FilterPropertyItem) })
            .toList()
        model.setData(data)
    }
}
