/*
 * Edits a list of datasource properties as a three-column table (name, datatype, class) and turns
 * the rows back into a DatasourceProperties value. activate must run before the class column is
 * read, because it fills classOptions, which that column's getter uses to map each row's stored
 * class name to a Datatype. activate also puts select editors on the datatype and class columns
 * and loads rows from the current value's DatasourceProperty children. collectValidateInfo checks
 * the rows, and buildValue wraps each row's model into a new DatasourceProperties linked to
 * ancestorValue.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable

import com.telsaria.studio.backend.ed.datatypes.DatatypeManager
import com.telsaria.studio.backend.model.Datatype
import com.telsaria.studio.backend.model.Datatypes
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.SdResourceBundle
import com.telsaria.studio.backend.model.Enum
import com.telsaria.studio.backend.model.base.BaseEntity
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.DatatypeSelectCellEditor
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor.SelectCellEditor
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.util.containers.ContainerUtil

import java.util.function.BiConsumer
import java.util.function.Function
import java.util.stream.Collectors

import one.util.streamex.StreamEx

import org.apache.commons.lang.StringUtils

class DatasourceValuePropertiesEditor(project: Project):
        ObjectPropertyEditableTableEditor(project) {

    private val datatypeManager = DatatypeManager.getInstance(project)
    private val studioProject: StudioProject = StudioProject.getInstance(project)
    /**
     * Maps each fqn to its Datatype and is set only in activate. Because it is lateinit, reading
     * it before activate throws.
     */
    private lateinit var classOptions: Map<String, Datatype>

    override fun createNewItem(): ValueModelBean<ValueModel> {
        return ValueModelBean(DatasourceProperty())
    }

    override fun createColumnMetaInfo(): List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean<ValueModel>, *>> {
        return ContainerUtil.immutableList(
                createStringEditableColumn("name"),
                createStringEditableColumn("datatype"),
                createDatatypeEditableColumn())
    }

    /**
     * The row stores the class as an fqn string and this column converts it to and from a
     * Datatype. An fqn missing from classOptions shows as null, and clearing the cell writes a
     * null class.
     */
    private fun createDatatypeEditableColumn(): CubaAbstractTableModel.EditableColumnMetaInfo<ValueModelBean<ValueModel>, Datatype> {
        val getter = Function<ValueModelBean<ValueModel>, Datatype?> {
            it.getStringValue("class")?.let { classFqn -> classOptions[classFqn] }
        }

        val setter = BiConsumer<ValueModelBean<ValueModel>, Datatype?> { bean, datatype ->
            bean.setPropertyValue("class", datatype?.fqn)
        }

        return CubaAbstractTableModel.EditableColumnMetaInfo("class", getter, setter, Datatype::class.java)
    }

    /**
     * Fixes the dialog at 640 by 300 and returns no key.
     */
    override fun getDimensionServiceKey(): String? {
        setSize(640, 300)
        return null
    }

    override fun activate() {
        val datatypes = getDatatypes()
        // The empty first entry lets the user pick no datatype, which validation treats as blank
        // so that a class can be used instead.
        datatypes.add(0, "")
        // Indices 1 and 2 depend on the column order in createColumnMetaInfo: name, datatype,
        // class.
        val datatypeColumn = table.columnModel.getColumn(1)

        datatypeColumn.cellEditor = SelectCellEditor(datatypes)
        classOptions = getClassOptions()
        val classColumn = table.columnModel.getColumn(2)
        classColumn.cellEditor = DatatypeSelectCellEditor(ArrayList(classOptions.values))
        classColumn.minWidth = 250

        // Only DatasourceProperty children become rows. Other child kinds are left out of the
        // table and so are missing from the value buildValue returns.
        if (value == null) {
            model.setData(emptyList())
        } else {
            val value = this.value!!
            val dsProperties = StreamEx
                    .of<ValueModel>(value.children)
                    .filter { it is DatasourceProperty }
                    .map { ValueModelBean<ValueModel>(it as DatasourceProperty) }
                    .toList()
            model.setData(dsProperties)
        }
    }

    /**
     * Basic datatypes come first, in enum order, followed by the custom datatype names.
     */
    private fun getDatatypes(): MutableList<String> {
        val list = ArrayList<String>()
        for (datatype in Datatypes.BasicDatatype.values()) {
            list.add(datatype.getName())
        }
        for (datatype in datatypeManager.loadAllCustomDatatypes()) {
            list.add(datatype.datatypeName)
        }
        return list
    }

    /**
     * Options appear in this order: local entities, local enums, base entities, base enums, each
     * group sorted. put on an existing key replaces the value but keeps its place, so if a local
     * entity and a base entity share the fqn a.B, the entry stays in the local slot and holds the
     * base entity.
     */
    private fun getClassOptions(): Map<String, Datatype> {
        val typesMap = LinkedHashMap<String, Datatype>()

        val localEntities = ArrayList<Entity>(studioProject.entities)
        localEntities.sortBy { it.toString() }

        val localEnums = ArrayList<Enum>(studioProject.enums)
        localEnums.sortBy { it.className }

        val baseEnums = this.studioProject.allBaseProjects().stream()
                .flatMap { prj -> prj.enums.stream() }
                .sorted(compareBy { it.className })
                .collect(Collectors.toList())

        val baseEntities = this.studioProject.allBaseProjects().stream()
                .flatMap { prj -> prj.getSuitableEntities(this.studioProject).stream() }
                .sorted(compareBy { it.toString() })
                .collect(Collectors.toList())


        localEntities.forEach { typesMap.put(it.fqn, it) }
        localEnums.forEach { typesMap.put(it.fqn, it) }
        baseEntities.forEach { typesMap.put(it.fqn, it as Entity) }
        baseEnums.forEach { typesMap.put(it.fqn, it) }
        return typesMap
    }

    override fun collectValidateInfo(info: MutableList<ValidationInfo>) {
        val names = ArrayList<String?>()
        for (bean in model.data as List<ValueModelBean<ValueModel>>) {
            val name = bean.getStringValue("name")
            // Each failing check adds its own message, so one row can add several.
            if (name.isNullOrEmpty()) {
                info.add(ValidationInfo(SdResourceBundle.message("DsPropertiesEditor.nameRequired")))
            }

            val datatype = bean.getStringValue("datatype")
            val cls = bean.getStringValue("class")
            // Exactly one of datatype or class must be set. The empty choice from the datatype
            // select counts as blank.
            if (StringUtils.isBlank(cls) && StringUtils.isBlank(datatype)) {
                info.add(ValidationInfo(SdResourceBundle.message("DsPropertiesEditor.datatypeOrClassRequired")))
            }
            if (StringUtils.isNotBlank(cls) && StringUtils.isNotBlank(datatype)) {
                info.add(ValidationInfo(SdResourceBundle.message("DsPropertiesEditor.ambiguousPropertyType", name)))
            }

            // Each name is compared only with earlier rows, so three rows with the same name give
            // two messages. Two rows with no name also match each other here.
            if (names.contains(name)) {
                info.add(ValidationInfo(SdResourceBundle.message("DsPropertiesEditor.ambiguousPropertyName", name)))
            }
            names.add(name)
        }
    }

    override fun buildValue(): ValueModel {
        val dsProperties = DatasourceProperties()
        dsProperties.ancestorModel = ancestorValue
        // Rows are added in table order.
        for (bean in model.data as List<ValueModelBean<ValueModel>>) {
            dsProperties.children.add(bean.getValueModel())
        }
        return dsProperties
    }
}
