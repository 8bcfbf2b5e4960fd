/*
 * Provides a table dialog for editing permissions, with an editable Type and Target column per
 * row. TableDialog does the display and editing, while this subclass supplies the new-row
 * template, column bindings, a blank-target check and the key for stored dialog size.
 */
package com.telsaria.studio.intellij.ui.menu

import com.telsaria.studio.backend.model.menu.Permission
import com.telsaria.studio.backend.model.menu.PermissionModel
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.EditableColumnMetaInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo

class PermissionsDialog(project: Project, permissions: List<Permission>)
    : TableDialog<Permission>(project, permissions, "Permissions") {

    /**
     * A fresh row starts with an empty target, so it is blank until the user fills it in.
     */
    override fun newValue(): PermissionModel = PermissionModel("", Permission.PermissionType.ENTITY_ATTR)

    /**
     * Each column pairs a header with a getter, a setter and the cell class used for editing.
     */
    override fun createColumnMetaInfo(): MutableList<ColumnMetaInfo<Permission, *>> {
        return mutableListOf(
                EditableColumnMetaInfo(
                        "Type",
                        Permission::type,
                        Permission::type::set,
                        Permission.PermissionType::class.java),
                EditableColumnMetaInfo(
                        "Target",
                        Permission::target,
                        Permission::target::set,
                        String::class.java)
        )
    }

    override fun validateAll(): MutableList<ValidationInfo> {
        val validations = ArrayList<ValidationInfo>()
        // Whitespace-only targets such as "  " also count, and any number of blank rows yields
        // just one message.
        val invalidTargets = resultItems
                .filter { it.target.isBlank() }
        if (invalidTargets.any()) {
            validations.add(ValidationInfo("Target haven't specified"))
        }
        return validations
    }

    override fun getDimensionServiceKey(): String {
        return "com.telsaria.studio.intellij.ui.menu.PermissionsDialog"
    }
}
