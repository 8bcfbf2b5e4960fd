/*
 * Edits a screen component's list of related-entity entries as a four-column table of name,
 * caption, filter caption and screen. activate() loads the current value's RelatedEntitiesProperty
 * children into the table model and sets a cell editor for each column. collectValidateInfo()
 * checks each row, and buildValue() turns the rows back into a RelatedEntitiesProperties value.
 * The fixed column indices 0 to 3 in activate() depend on the column order declared in
 * createColumnMetaInfo().
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.LocMessageCellEditor
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperties
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperty
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextField
import com.intellij.util.containers.ContainerUtil
import one.util.streamex.StreamEx
import java.util.EventObject
import javax.swing.DefaultCellEditor

class RelatedEntitiesPropertiesEditor(project: Project) : ObjectPropertyEditableTableEditor(project) {

    /**
     * Text editor for the name column. Whether an event starts editing is decided by
     * ObjectPropertyHelper from that event, not by DefaultCellEditor's own click-count rule.
     */
    class NameCellEditor : DefaultCellEditor(JBTextField()) {

        override fun isCellEditable(anEvent: EventObject?): Boolean {
            return ObjectPropertyHelper.isEditableCellByInheritanceState(anEvent)
        }
    }

    override fun createNewItem() = ValueModelBean(RelatedEntitiesProperty())

    override fun createColumnMetaInfo(): MutableList<ColumnMetaInfo<ValueModelBean<*>, *>> {
        return ContainerUtil.immutableList(
            createStringEditableColumn("name"),
            createStringEditableColumn("caption"),
            createStringEditableColumn("filterCaption"),
            createStringEditableColumn("screen")
        )
    }

    /**
     * Adds one message for each row whose name is null or empty, so three unnamed rows give three
     * identical messages. The other columns may stay empty.
     */
    override fun collectValidateInfo(info: MutableList<ValidationInfo>) {
        for (bean in model.data) {
            val name = bean.getPropertyValue("name") as String?

            if (name.isNullOrEmpty()) {
                info.add(ValidationInfo("Field name is required"))
            }
        }
    }

    /**
     * Builds a new value on each call, keeps the ancestor link, and adds each row's underlying
     * model in table order.
     */
    override fun buildValue(): ValueModel {
        val properties = RelatedEntitiesProperties()
        properties.ancestorModel = ancestorValue
        for (bean in model.data) {
            properties.children.add(bean.valueModel)
        }
        return properties
    }

    override fun activate() {
        val nameCellEditor = NameCellEditor()
        // Indices 0 to 3 must match the order in createColumnMetaInfo(). If the columns are
        // reordered there and not here, editors attach to the wrong fields.
        table.columnModel.getColumn(0).cellEditor = nameCellEditor

        // Caption and filter caption each get their own LocMessageCellEditor built for the current
        // screen, so the two columns do not share one editor component.
        val captionCellEditor = LocMessageCellEditor(ScreenLocMessageField(project, screen))
        table.columnModel.getColumn(1).cellEditor = captionCellEditor

        val filterCaptionCellEditor = LocMessageCellEditor(ScreenLocMessageField(project, screen))
        table.columnModel.getColumn(2).cellEditor = filterCaptionCellEditor

        val studioProject = StudioProject.getInstance(project)
        val screens = ScreenDesignHelper.getAllScreens(studioProject).distinct().map { it?.id }.toMutableList()

        // An empty first entry lets the user choose no screen: for screens A and B, the combo
        // shows "", A, B.
        screens.add(0, "")
        val screenCellEditor = DefaultCellEditor(ComboBox(screens.toTypedArray()))
        table.columnModel.getColumn(3).cellEditor = screenCellEditor

        val valueModel = value
        if (valueModel != null) {
            // Only RelatedEntitiesProperty children become rows. Other children of the value are
            // left out of the table, and buildValue() does not add them back.
            val data = StreamEx.of(valueModel.children)
                .filter { it is RelatedEntitiesProperty }
                .map { ValueModelBean<ValueModel>(it as RelatedEntitiesProperty) }
                .toList()

            model.setData(data)
        } else {
            // With no value, the table is given an empty list.
            model.setData(listOf())
        }
    }
}
