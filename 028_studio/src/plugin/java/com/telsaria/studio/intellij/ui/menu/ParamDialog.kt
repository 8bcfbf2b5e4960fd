/*
 * Edits a list of Param rows as a two-column name and value table in a TableDialog, where each
 * column reads and writes its row through getter and setter lambdas. validateAll checks
 * resultItems and rejects blank or repeated names.
 */
package com.telsaria.studio.intellij.ui.menu

import com.telsaria.studio.backend.model.menu.Param
import com.telsaria.studio.backend.model.menu.ParamModel
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo

class ParamDialog(project: Project, params: List<Param>) : TableDialog<Param>(project, params, "Params") {
    /**
     * Both fields start empty, so a newly added row fails validateAll until it is filled in.
     */
    override fun newValue(): Param = ParamModel("", "")

    override fun createColumnMetaInfo(): MutableList<CubaAbstractTableModel.ColumnMetaInfo<Param, *>> {
        val list = mutableListOf<CubaAbstractTableModel.ColumnMetaInfo<Param, *>>()
        list.add(CubaAbstractTableModel.EditableColumnMetaInfo("Name",
                { it.name },
                { rowVal, newVal -> rowVal.name = newVal },
                String::class.java))
        list.add(CubaAbstractTableModel.EditableColumnMetaInfo("Value",
                { it.value },
                { rowVal, newVal -> rowVal.value = newVal },
                String::class.java))
        return list
    }

    override fun validateAll(): MutableList<ValidationInfo> {
        val list = mutableListOf<ValidationInfo>()
        val blankItems = mutableListOf<Param>()
        resultItems.forEach {
            // isBlank also treats whitespace-only text as blank, so a value of three spaces is
            // rejected.
            if (it.name.isBlank() || it.value.isBlank()) { blankItems.add(it) }
        }
        if (blankItems.any()) {
            list.add(ValidationInfo("Parameters with blank names or values are not allowed"))
        }
        // names shared by more than one parameter
        val duplicates = resultItems.groupBy { it.name }
                .filter { it.value.size > 1 }
                .keys
        // For names a, b, a the grouping gives a with two rows and b with one, so only a is
        // reported; matching is case-sensitive.
        if (duplicates.isNotEmpty()) {
            list.add(ValidationInfo("Duplicates are found for items: ${duplicates.joinToString()}"))
        }
        return list
    }

    override fun getDimensionServiceKey(): String = "com.telsaria.studio.intellij.ui.menu.ParamDialog"
}
