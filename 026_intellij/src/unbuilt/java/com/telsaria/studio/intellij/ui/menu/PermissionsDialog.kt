/*
 * Edits a list of permissions in a table dialog with editable Type and Target columns. New rows
 * start as an ENTITY_ATTR permission with an empty target, and validation reports one message when
 * any resulting item has a blank target.
 */
package com.telsaria.studio.intellij.ui.menu

import com.telsaria.studio.backend.model.menu.Permission
import com.telsaria.studio.backend.model.menu.PermissionModel
import com.telsaria.studio.intellij.ui.dialog.TableDialog
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.EditableColumnMetaInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo

class PermissionsDialog(project: Project, permissions: List<Permission>)
    : TableDialog<Permission>(project, permissions, "Permissions") {

    /**
     * The empty target means a newly added row fails validateAll until a target is entered.
     */
    override fun newValue(): PermissionModel = PermissionModel("", Permission.PermissionType.ENTITY_ATTR)

    override fun createColumnMetaInfo(): List<CubaAbstractTableModel.ColumnMetaInfo<Permission, *>> =
            mutableListOf(
                    EditableColumnMetaInfo<Permission, Permission.PermissionType>("Type",
                            { it.type },
                            { bean, value -> bean.type = value },
                            Permission.PermissionType::class.java),
                    EditableColumnMetaInfo<Permission, String>("Target",
                            { it.target },
                            { bean, value -> bean.target = value },
                            String::class.java)
            )

    /**
     * Returns at most one message however many rows lack a target; for example, targets "", " "
     * and "x" give one message.
     */
    override fun validateAll(): List<ValidationInfo> {
        val info = ArrayList<ValidationInfo>()
        val permissionsToKeepTarget = resultItems.filter { it.target.isBlank() }
        if (permissionsToKeepTarget.any()) {
            info += ValidationInfo("Target haven't specified")
        }
        return info
    }

    /**
     * IntelliJ stores and restores the dialog's size under this key.
     */
    override fun getDimensionServiceKey(): String {
        return "com.telsaria.studio.intellij.ui.menu.PermissionsDialog"
    }
}
