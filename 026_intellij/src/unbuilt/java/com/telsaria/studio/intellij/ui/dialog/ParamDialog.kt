/*
 * Provides a table dialog for editing name/value parameters. Both columns read and write the Param
 * properties directly through property references. validateAll reports blank names and repeated
 * names as two separate messages.
 */
package com.telsaria.studio.intellij.ui.dialog

import com.telsaria.studio.backend.model.Param
import com.telsaria.studio.backend.model.ParamModel
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.EditableColumnMetaInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo

class ParamDialog(project: Project?, params: List<Param>)
    : TableDialog<Param>(project, params, "Params") {
    /**
     * New rows start with an empty name and value, so they fail the blank-name check until a name
     * is typed.
     */
    override fun newValue(): Param = ParamModel("", "")

    override fun createColumnMetaInfo(): List<ColumnMetaInfo<Param, *>> = mutableListOf(
            EditableColumnMetaInfo(
                    "Name", Param::name, Param::name::set, String::class.java),
            EditableColumnMetaInfo(
                    "Value", Param::value, Param::value::set, String::class.java)
    )

    override fun validateAll(): List<ValidationInfo> = arrayListOf<ValidationInfo>().also { list ->
        val withBlankNames = resultItems.filter { it.name.isBlank() }
        if (withBlankNames.any()) {
            list.add(ValidationInfo("Parameters with blank names are not allowed"))
        }

        // Counts items for each exact name and keeps the names seen more than once; the names [a,
        // b, a] give {a}. Several blank names are also reported here, in addition to the blank
        // check.
        val duplicates = resultItems
                .groupBy { it.name }
                .mapValues { it.value.size }
                .filterValues { it > 1 }
                .keys

        if (duplicates.any()) {
            list.add(ValidationInfo("Duplicates are found for items: ${duplicates.joinToString()}"))
        }
    }

    override fun getDimensionServiceKey(): String {
        return "com.telsaria.studio.intellij.ui.dialog.ParamDialog"
    }
}
