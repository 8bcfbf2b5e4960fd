/*
 * A base for notification-panel intentions that apply to screen controllers. Its availability
 * check rejects a missing editor, an active selection, a missing file, or a caret outside a class.
 * It then resolves the controller class and passes it to an overridable hook, which subclasses
 * narrow further.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention
import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile

abstract class ScreenControllerNotificationIntention : EditorNotificationIntention() {

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        if (editor == null || editor.selectionModel.hasSelection() || file == null) {
            return false
        }
        if (isCursorOutOfClass(editor, file)) {
            return false
        }
        val controllerClass = ScreenControllerNotificationProvider.getControllerClass(project, file) ?: return false
        return checkIsAvailable(editor, controllerClass)
    }

    /**
     * This hook returns true by default, so a subclass that does not override it is available
     * whenever a controller class is found.
     */
    protected open fun checkIsAvailable(editor: Editor, controllerClass: PsiClass) = true
}
