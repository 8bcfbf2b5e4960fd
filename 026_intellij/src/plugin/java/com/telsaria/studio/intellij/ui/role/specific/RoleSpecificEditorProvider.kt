/*
 * Provides the specific-permissions editor type and opens a RoleEditor titled "Specific" for a
 * file. The editor's content is a SpecificPermissionsPanel built by the lambda from the project
 * and the value RoleEditor passes in.
 */
package com.telsaria.studio.intellij.ui.role.specific

import com.telsaria.studio.backend.util.EditorType
import com.telsaria.studio.intellij.ui.role.AbstractRoleEditorProvider
import com.telsaria.studio.intellij.ui.role.RoleEditor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class RoleSpecificEditorProvider : AbstractRoleEditorProvider() {
    /**
     * Held in a field so getEditorType always reports this fixed type.
     */
    private val editorType: EditorType = EditorType.SPECIFIC_PERMISSIONS_EDITOR

    override fun getEditorType(): EditorType = editorType

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        return RoleEditor(project, file, "Specific") { SpecificPermissionsPanel(project, it) }
    }
}
