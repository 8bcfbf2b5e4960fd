/*
 * Registers the role screen editor type and opens it as a RoleEditor with a "Screens" tab whose
 * content is a RoleScreenPermissionsEditorPanel.
 */
package com.telsaria.studio.intellij.ui.role.screen

import com.telsaria.studio.backend.util.EditorType
import com.telsaria.studio.intellij.ui.role.AbstractRoleEditorProvider
import com.telsaria.studio.intellij.ui.role.RoleEditor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class RoleScreenEditorProvider : AbstractRoleEditorProvider() {

    override fun getEditorType(): EditorType = EditorType.ROLE_SCREEN_EDITOR

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        // The lambda receives the editor's argument and passes it on to the permissions panel
        // together with the project.
        return RoleEditor(project, file, "Screens") {
            RoleScreenPermissionsEditorPanel(project, it)
        }
    }
}
