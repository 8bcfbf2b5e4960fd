/*
 * Base for intentions on component classes: it rejects a missing editor or file, an active
 * selection and a caret outside a class, then asks a per-file hook that subclasses narrow.
 */
package com.telsaria.studio.intellij.intention.notifypanel.component

import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class ComponentEditorNotificationIntention : EditorNotificationIntention() {
    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        if (editor == null || editor.selectionModel.hasSelection() || file == null || isCursorOutOfClass(editor, file)) {
            return false
        }
        return checkIsAvailable(file)
    }

    /**
     * The default accepts every file that passed the editor checks.
     */
    protected open fun checkIsAvailable(file: PsiFile): Boolean {
        return true
    }

}
