/*
 * Provides the role properties editor: for each opened role file it builds a RoleEditor, passing
 * the label "Definition" and a factory that creates a RolePropertiesEditorPanel for the commit
 * group the RoleEditor supplies.
 */
package com.telsaria.studio.intellij.ui.role.properties

import com.telsaria.studio.backend.util.EditorType
import com.telsaria.studio.intellij.ui.role.AbstractRoleEditorProvider
import com.telsaria.studio.intellij.ui.role.RoleEditor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class RolePropertiesEditorProvider : AbstractRoleEditorProvider() {

    private val editorType = EditorType.ROLE_PROPERTIES_EDITOR

    override fun getEditorType() = editorType

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        return RoleEditor(project, file, "Definition") { commitGroup -> RolePropertiesEditorPanel(project, commitGroup)}
    }
}
