/*
 * Edits a datasource's properties as a table of name, datatype and class rows, and turns those
 * rows back into a DatasourceProperties value. activate must run before editing. It installs the
 * select editors for the datatype and class columns, fills classOptions, and loads the current
 * value's DatasourceProperty children into the model as ValueModelBean rows. The class column
 * shows Datatype objects but stores only their fqn, so classOptions is the lookup from stored
 * names back to objects. collectValidateInfo checks the rows, and buildValue rebuilds the value
 * from them in row order.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable

import com.telsaria.studio.backend.ed.datatypes.DatatypeManager
import com.telsaria.studio.backend.model.Datatype
import com.telsaria.studio.backend.model.Datatypes
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.Enum as EnumClass
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.base.BaseEntity
import com.telsaria.studio.backend.msg.SdResourceBundle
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
import one.util.streamex.StreamEx
import org.apache.commons.lang3.StringUtils
import java.awt.Dimension
import java.util.stream.Collectors
import javax.swing.JComponent

class DatasourceValuePropertiesEditor(project: Project) : ObjectPropertyEditableTableEditor(project) {

    private val datatypeManager = DatatypeManager.getInstance(project)
    private val studioProject = StudioProject.getInstance(project)

    /**
     * Filled by activate and read by the class column's getter. It maps each fqn to its Datatype
     * in the order built by getClassOptions. Because it is lateinit, reading it before activate
     * throws.
     */
    private lateinit var classOptions: Map<String, Datatype>

    override fun createNewItem(): ValueModelBean<ValueModel> {
        return ValueModelBean(DatasourceProperty())
    }

    /**
     * This column order fixes the indices activate uses: name is 0, datatype is 1 and class is 2.
     */
    override fun createColumnMetaInfo(): List<CubaAbstractTableModel.ColumnMetaInfo<ValueModelBean<ValueModel>, *>> {
        return ContainerUtil.immutableList(
                createStringEditableColumn("name"),
                createStringEditableColumn("datatype"),
                createDatatypeEditableColumn())
    }

    private fun createDatatypeEditableColumn():
            CubaAbstractTableModel.EditableColumnMetaInfo<ValueModelBean<ValueModel>, Datatype> {
        // The getter looks up the stored fqn, so an fqn missing from classOptions shows as null.
        // The setter writes the chosen Datatype's fqn, or null when no Datatype is given.
        return CubaAbstractTableModel.EditableColumnMetaInfo("class",
                { bean -> classOptions[bean.getPropertyValue("class") as String?] },
                { bean, datatype -> bean.setPropertyValue("class", datatype?.fqn) },
                Datatype::class.java)
    }

    override fun createCenterPanel(): JComponent? {
        val result = super.createCenterPanel()
        mainPanel.maximumSize = Dimension(640, 300)
        return result
    }

    override fun activate() {
        val datatypes = getDatatypes()
        // A blank choice is listed ahead of all datatypes.
        datatypes.add(0, "")

        table.columnModel.getColumn(1).cellEditor = SelectCellEditor(datatypes)

        // This must be set before the class column editor is built, since that editor and the
        // column getter both read it.
        classOptions = getClassOptions()

        val classColumn = table.columnModel.getColumn(2)
        classColumn.cellEditor = DatatypeSelectCellEditor(ArrayList(classOptions.values))
        classColumn.minWidth = 250

        val properties = value
        if (properties == null) {
            model.setData(emptyList())
            return
        }
        // Only DatasourceProperty children become rows. buildValue rebuilds the children from rows
        // alone, so any other kind of child is not carried into the new value.
        val result = StreamEx.of(properties.children)
                .filter { child -> child is DatasourceProperty }
                .map { property -> ValueModelBean(property as DatasourceProperty) }
                .toList()
        model.setData(result)
    }

    private fun getDatatypes(): MutableList<String> {
        val datatypes = ArrayList<String>()
        // Basic datatypes come first in enum order, followed by each custom datatype's name.
        for (basicDt in Datatypes.BasicDatatype.values()) {
            datatypes.add(basicDt.getName())
        }
        for (customDatatype in datatypeManager.loadAllCustomDatatypes()) {
            datatypes.add(customDatatype.datatypeName)
        }
        return datatypes
    }

    /**
     * Insertion order sets the list order: project entities sorted by toString, then project enums
     * by className, then base-project entities, then base-project enums. A later entry whose fqn
     * is already present replaces the Datatype but keeps the earlier position. For example, a base
     * entity sharing an fqn with a project entity appears where the project entity was.
     */
    private fun getClassOptions(): Map<String, Datatype> {
        val result = LinkedHashMap<String, Datatype>()
        val allEntities = ArrayList<Entity>(studioProject.projectEntities)
        if (allEntities.size > 1)
            allEntities.sortBy { entity -> entity.toString() }
        val enums = ArrayList<EnumClass>(studioProject.getEnums())
        enums.sortBy { enum -> enum.className }
        val baseEnums = studioProject.allBaseProjects()
                .stream()
                .flatMap { project ->
                    project.enums
                            .stream()
                }
                .sorted(compareBy<EnumClass> { enum -> enum.className })
                .collect(Collectors.toList())
        val baseEntities = studioProject.allBaseProjects()
                .stream()
                .flatMap { project -> project.getSuitableEntities(studioProject).stream() }
                .sorted(compareBy<BaseEntity> { obj -> obj.toString() })
                .collect(Collectors.toList())
        for (entity in allEntities) {
            result[entity.fqn] = entity
        }
        for (enum in enums) {
            result[enum.fqn] = enum
        }
        for (entity in baseEntities) {
            result[entity.fqn] = entity
        }
        for (enum in baseEnums) {
            result[enum.fqn] = enum
        }

        return result
    }

    override fun collectValidateInfo(info: MutableList<ValidationInfo>) {
        val names = ArrayList<String?>()
        // Each row adds its own messages, so one bad row can yield several.
        for (bean in model.data) { // validate name
            val name = bean.getPropertyValue("name") as String?
            if (name == null || name.isEmpty()) {
                info.add(ValidationInfo(SdResourceBundle.message("DsPropertiesEditor.nameRequired")))
            }
            // validate datatype
            val datatype = bean.getPropertyValue("datatype") as String?
            val javaClass = bean.getPropertyValue("class") as String?
            if (StringUtils.isBlank(javaClass) && StringUtils.isBlank(datatype)) {
                // Exactly one of class and datatype must be non-blank. Both blank fails here, and
                // both set fails in the next check.
                info.add(ValidationInfo(SdResourceBundle.message("DsPropertiesEditor.datatypeOrClassRequired")))
            }
            if (StringUtils.isNotBlank(javaClass) && StringUtils.isNotBlank(datatype)) {
                info.add(ValidationInfo(SdResourceBundle.message("DsPropertiesEditor.ambiguousPropertyType", name.orEmpty())))
            }
            // validate property name
            if (name != null && name.isNotEmpty() && names.contains(name)) {
                // A name is flagged every time it repeats, so names a, a, a give two messages.
                // Null or empty names are still recorded but never count as duplicates.
                info.add(ValidationInfo(SdResourceBundle.message("DsPropertiesEditor.ambiguousPropertyName", name)))
            }
            names.add(name)
        }
    }

    /**
     * Rows are added in table order as their own ValueModel objects, and the ancestor comes from
     * ancestorValue.
     */
    override fun buildValue(): ValueModel {
        val result = DatasourceProperties()
        result.ancestorModel = ancestorValue
        for (bean in model.data) {
            result.children.add(bean.valueModel)
        }
        return result
    }
}
