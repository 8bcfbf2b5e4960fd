/*
 * Base for intentions that mirror the entity notification panel. The checks run in order: editor,
 * selection, file, caret inside a class. The file must then resolve to an EntityPsi, which goes to
 * the subclass hook.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention
import com.telsaria.studio.intellij.ui.entity.EntityEditorNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class EntityEditorNotificationIntention : EditorNotificationIntention() {

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        if(editor == null || editor.selectionModel.hasSelection() || file == null || isCursorOutOfClass(editor, file))
            return false

        // A null result means the file is not an entity for the panel, so the intention stays
        // hidden.
        val entityPsi = EntityEditorNotificationProvider.getEntityPsi(project, file)
        return entityPsi != null && checkIsAvailable(entityPsi)
    }

    protected open fun checkIsAvailable(entityPsi: EntityPsi): Boolean {
        return true
    }
}
