/*
 * Provides the editor for role entity permissions: getEditorType returns
 * ROLE_ENTITY_PERMISSIONS_EDITOR from a field, and createEditor wraps the project file in a
 * RoleEditor, passing "Entities" and a factory that builds a RoleEntityPermissionsPanel from the
 * project and the value RoleEditor supplies.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.telsaria.studio.backend.util.EditorType
import com.telsaria.studio.intellij.ui.role.AbstractRoleEditorProvider
import com.telsaria.studio.intellij.ui.role.RoleEditor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class EntityPermissionsEditorProvider : AbstractRoleEditorProvider() {
    private val editorType = EditorType.ROLE_ENTITY_PERMISSIONS_EDITOR

    override fun getEditorType() = editorType

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        return RoleEditor(project, file, "Entities") { RoleEntityPermissionsPanel(project, it) }
    }
}
