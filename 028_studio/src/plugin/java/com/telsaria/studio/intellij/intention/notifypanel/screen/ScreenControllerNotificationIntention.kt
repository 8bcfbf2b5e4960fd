/*
 * Base for intentions shown on screen controller files. The three-argument check gates on editor
 * state and resolves the controller class, then hands that class to a two-argument hook that
 * subclasses override.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention
import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile

abstract class ScreenControllerNotificationIntention : EditorNotificationIntention() {

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean =
            if (editor != null && !editor.selectionModel.hasSelection() && file != null && !isCursorOutOfClass(editor, file)) {
                val controllerClass = ScreenControllerNotificationProvider.getControllerClass(project, file)
                if (controllerClass != null) {
                    checkIsAvailable(editor, controllerClass)
                } else false
            } else false

    /**
     * The default accepts every controller found; subclasses such as SubscribeIntention narrow it,
     * and it is reached only with a non-null class.
     */
    protected open fun checkIsAvailable(editor: Editor, controllerClass: PsiClass): Boolean = true
}
