/*
 * Base for intentions tied to the component notification panel. They are offered only with an
 * editor and a file, no selection and the caret inside a class, and subclasses then filter by
 * file.
 */
package com.telsaria.studio.intellij.intention.notifypanel.component

import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class ComponentEditorNotificationIntention : EditorNotificationIntention() {

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        if(editor == null || editor.selectionModel.hasSelection() || file == null || isCursorOutOfClass(editor, file))
            return false

        return checkIsAvailable(file)
    }

    protected open fun checkIsAvailable(file: PsiFile): Boolean {
        return true
    }
}
