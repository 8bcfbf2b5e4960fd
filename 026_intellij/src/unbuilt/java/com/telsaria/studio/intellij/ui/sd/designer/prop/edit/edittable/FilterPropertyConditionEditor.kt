/*
 * Edits a filter's property condition as a table of name, caption, paramWhere and paramView rows,
 * and rebuilds a FilterPropertyCondition from them. activate installs the column editors and loads
 * the current value's FilterPropertyItem children as ValueModelBean rows. collectValidateInfo
 * checks the rows, and buildValue turns them back into the value in row order.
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

    override fun createNewItem(): ValueModelBean<*> {
        return ValueModelBean(FilterPropertyItem())
    }

    /**
     * The indices used in activate follow this order: name is 0, caption 1, paramWhere 2 and
     * paramView 3. paramWhere keeps the string editor this list gives it.
     */
    override fun createColumnMetaInfo(): List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean<*>, *>> {
        return ContainerUtil.immutableList(
                createStringEditableColumn("name"),
                createStringEditableColumn("caption"),
                createStringEditableColumn("paramWhere"),
                createStringEditableColumn("paramView")
        )
    }

    override fun collectValidateInfo(info: MutableList<ValidationInfo>) {
        // Only a missing or empty name is reported, once per row; repeated names pass.
        for (bean in model.data) { // validate name
            val name = bean.getPropertyValue("name") as String?
            if (name == null || name.isEmpty()) {
                info.add(ValidationInfo("Field name is required"))
            }
        }
    }

    override fun buildValue(): ValueModel {
        val result = FilterPropertyCondition()
        result.ancestorModel = ancestorValue
        for (bean in model.data) {
            result.children.add(bean.valueModel)
        }
        return result
    }

    override fun activate() {
        // The name column picks entity attributes with the help of dataAwarePropertyUtils.
        table.columnModel.getColumn(0).cellEditor = EntityAttributeCellEditor(project, dataAwarePropertyUtils)

        val componentIdColumnModel = table.columnModel.getColumn(1)
        val nameField = ScreenLocMessageField(project, screen)
        // The caption column edits through a ScreenLocMessageField bound to this screen.
        componentIdColumnModel.cellEditor = LocMessageCellEditor(nameField)

        // The view choices are the names of the entity's views, or nothing when there is no
        // entity; in both cases a blank entry is put first.
        var viewItems: MutableList<String?> = if (entity != null)
            entity?.views!!.map { it?.name }.toMutableList()
        else
            mutableListOf()
        viewItems.add(0, "")
        table.columnModel.getColumn(3).cellEditor = SelectCellEditor(viewItems)

        val condition = value
        if (condition == null) {
            model.setData(emptyList())
            return
        }

        // Children of other kinds are dropped, and buildValue keeps only row values, so those
        // children do not reach the rebuilt condition.
        val result = StreamEx.of(condition.children)
                .filter { child -> child is FilterPropertyItem }
                .map { ValueModelBean(it as FilterPropertyItem) }
                .toList()
        model.setData(result)
    }

}
