/*
 * Table dialog for editing a list of Permission rows, with editable Type and Target columns. New
 * rows start with an empty target and the ENTITY_ATTR type, and validation rejects the dialog
 * while any row's target is blank.
 */
package com.telsaria.studio.intellij.ui.menu

import com.telsaria.studio.backend.model.menu.Permission
import com.telsaria.studio.backend.model.menu.Permission.PermissionType
import com.telsaria.studio.backend.model.menu.PermissionModel
import com.telsaria.studio.intellij.ui.dialog.TableDialog
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.EditableColumnMetaInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo

class PermissionsDialog(project: Project, permissions: List<Permission>) : TableDialog<Permission, PermissionModel>(project, permissions, "Permissions") {

    /**
     * The empty target makes validateAll report an error until the user fills it in.
     */
    override fun newValue() = PermissionModel("", Permission.PermissionType.ENTITY_ATTR)

    /**
     * Each column pairs a getter and a setter on Permission with the value class the table uses
     * for editing.
     */
    override fun createColumnMetaInfo(): MutableList<ColumnMetaInfo<Permission, *>> = mutableListOf(
            EditableColumnMetaInfo<Permission, PermissionType>("Type", { i: Permission -> i.type }, { i: Permission, v: PermissionType -> i.type = v }, PermissionType::class.java),
            EditableColumnMetaInfo<Permission, String>("Target", { i: Permission -> i.target }, { i: Permission, v: String -> i.target = v }, String::class.java)
    )

    override fun validateAll(): MutableList<ValidationInfo> {
        val result = mutableListOf<ValidationInfo>()
        // Only one message is added however many rows are blank; whitespace-only targets count as
        // blank.
        if (resultItems.filter { it.target.isBlank() }.any()) result.add(ValidationInfo("Target haven't specified"))
        return result
    }

    /**
     * The key under which the dialog's size and position are remembered between openings.
     */
    override fun getDimensionServiceKey() = "com.telsaria.studio.intellij.ui.menu.PermissionsDialog"
}
