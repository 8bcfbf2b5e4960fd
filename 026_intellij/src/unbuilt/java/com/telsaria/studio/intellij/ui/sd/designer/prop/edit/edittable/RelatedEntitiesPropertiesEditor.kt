/*
 * A table dialog that edits related-entity rows with name, caption, filterCaption and screen
 * columns. Each time activate runs, it installs the column editors first and then loads the
 * RelatedEntitiesProperty children of the current value as rows. buildValue packs the rows into a
 * new RelatedEntitiesProperties that inherits ancestorValue. collectValidateInfo rejects rows that
 * have no name.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.LocMessageCellEditor
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperties
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperty
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextField
import com.intellij.util.containers.ContainerUtil
import java.util.EventObject
import javax.swing.DefaultCellEditor
import one.util.streamex.StreamEx

class RelatedEntitiesPropertiesEditor(project: Project) :  ObjectPropertyEditableTableEditor(project) {
    /**
     * A name cell opens for editing only when
     * ObjectPropertyHelper.isEditableCellByInheritanceState accepts the triggering event.
     */
    class NameCellEditor : DefaultCellEditor(JBTextField()) {
        override fun isCellEditable(anEvent: EventObject?): Boolean {
            return ObjectPropertyHelper.isEditableCellByInheritanceState(anEvent)
        }
    }

    override fun createNewItem(): ValueModelBean<*> {
        return ValueModelBean<ValueModel>(RelatedEntitiesProperty())
    }

    override fun createColumnMetaInfo(): List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean<*>, *>> {
        return ContainerUtil.immutableList(
                createStringEditableColumn("name"),
                createStringEditableColumn("caption"),
                createStringEditableColumn("filterCaption"),
                createStringEditableColumn("screen"))!!
    }

    override fun collectValidateInfo(info: MutableList<ValidationInfo>) {
        // One message is added per nameless row, so three rows without a name give three identical
        // messages. A null name and an empty name both count.
        model.data.forEach { i -> if((i.getPropertyValue("name") as String?).isNullOrEmpty()) { info.add(ValidationInfo("Field name is required")) }}
    }

    override fun buildValue(): ValueModel {
        val properties = RelatedEntitiesProperties()
        properties.ancestorModel = ancestorValue
        for (bean in model.data) {
            properties.children.add(bean.getValueModel())
        }
        return properties
    }

    override fun activate() {

        // The column indexes follow createColumnMetaInfo: 0 name, 1 caption, 2 filterCaption, 3
        // screen.
        table.columnModel.getColumn(0).cellEditor = NameCellEditor()
        // Caption and filterCaption each get their own LocMessageCellEditor, built for this
        // project and the current screen.
        table.columnModel.getColumn(1).cellEditor = LocMessageCellEditor(ScreenLocMessageField(project, screen))
        table.columnModel.getColumn(2).cellEditor = LocMessageCellEditor(ScreenLocMessageField(project, screen))

        // The screen choices are the ids of all screens in the project, with distinct applied to
        // the screen objects before they are mapped to ids.
        val allScreens = ScreenDesignHelper.getAllScreens(StudioProject.getInstance(project))
        val list = allScreens.distinct().map { s -> s?.getId() }.toMutableList()
        // empty first entry lets the screen be left unset
        list.add(0, "")
        val combo = ComboBox(list.toTypedArray())
        table.columnModel.getColumn(3).cellEditor = DefaultCellEditor(combo)

        // The editors are installed before this check, so they are in place even when the table
        // starts empty.
        if (value == null) {
            model.data = emptyList<Any>()
            return
        }

        // Children that are not RelatedEntitiesProperty are skipped, so buildValue leaves them out
        // of the rebuilt value.
        model.data = StreamEx.of(value!!.children)
                .filter { i -> i is RelatedEntitiesProperty }
                .map { i -> ValueModelBean<ValueModel>(i) as ValueModelBean<*> }
                .toList()
    }
}
