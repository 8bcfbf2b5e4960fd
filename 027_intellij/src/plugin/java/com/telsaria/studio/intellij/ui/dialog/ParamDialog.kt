/*
 * Edits a list of name/value parameters in a table dialog based on TableDialog. Both columns are
 * editable strings whose setters write straight into the Param being edited. validateAll checks
 * the edited items and returns one message for blank names and one for duplicated names, so an
 * empty list means the items passed.
 */
package com.telsaria.studio.intellij.ui.dialog

import com.telsaria.studio.backend.model.Param
import com.telsaria.studio.backend.model.ParamModel
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.EditableColumnMetaInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo

class ParamDialog(project: Project?, params: List<Param>) : TableDialog<Param>(project, params, "Params") {
    /**
     * A new row starts with a blank name, so it fails validateAll until it is given a name.
     */
    override fun newValue(): Param = ParamModel("", "")

    override fun createColumnMetaInfo(): MutableList<ColumnMetaInfo<Param, *>> = mutableListOf(
            EditableColumnMetaInfo("Name", { it.name }, { param: Param, name: String -> param.name = name }, String::class.java),
            EditableColumnMetaInfo("Value", { it.value }, { param: Param, value: String -> param.value = value }, String::class.java)
    )

    override fun validateAll(): List<ValidationInfo> {
        val result = mutableListOf<ValidationInfo>()

        // All blank rows together produce a single message.
        val emptyValues = getResultItems().filter { it.name.isBlank() }
        if (emptyValues.isNotEmpty()) {
            val message = "Parameters with blank names are not allowed"
            result.add(ValidationInfo(message))
        }

        // Counts items per exact name; for example, names a, b, a give the key set {a}. Each name
        // is listed once however often it repeats, and two blank rows also appear here as an empty
        // entry.
        val duplicates = getResultItems()
                .groupBy { it.name }
                .mapValues { it.value.size }
                .filterValues { it > 1 }
                .keys

        if (duplicates.isNotEmpty()) {
            val message = "Duplicates are found for items: ${duplicates.joinToString()}"
            result.add(ValidationInfo(message))
        }
        return result
    }

    /**
     * Key under which the platform remembers this dialog's size and position.
     */
    override fun getDimensionServiceKey(): String = "com.telsaria.studio.intellij.ui.dialog.ParamDialog"
}
