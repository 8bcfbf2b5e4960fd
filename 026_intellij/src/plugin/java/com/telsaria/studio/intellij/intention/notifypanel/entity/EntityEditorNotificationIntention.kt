/*
 * Base for intentions on entity classes: after the shared editor, selection and caret checks, it
 * resolves the file to an EntityPsi and hands that entity to a hook that subclasses narrow.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention
import com.telsaria.studio.intellij.ui.entity.toppanel.EntityEditorNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class EntityEditorNotificationIntention : EditorNotificationIntention() {

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        if (editor == null || editor.selectionModel.hasSelection() || file == null || isCursorOutOfClass(editor, file)) {
            return false
        }
        // A file that the provider cannot map to an entity makes the intention unavailable.
        val entityPsi = EntityEditorNotificationProvider.getEntityPsi(project, file) ?: return false
        return checkIsAvailable(entityPsi)
    }

    /**
     * The default accepts every resolved entity.
     */
    protected open fun checkIsAvailable(entityPsi: EntityPsi): Boolean {
        return true
    }
}
