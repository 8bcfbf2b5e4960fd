/*
 * Intention that navigates from a screen controller to its entity, identified by the action id
 * navigateToEntityAction and shown with the data model tree icon.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention
import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiFile

import javax.swing.Icon

class NavigateToEntityIntention : EditorNotificationIntention() {
    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        // Requires an editor with no text selection and a non-null file; every other case falls
        // through to false.
        if (editor != null && !editor.selectionModel.hasSelection() && file != null) {
            // The file must own classes, and isCursorOutOfClass must return false for the caret
            // position.
            if (file is PsiClassOwner && !isCursorOutOfClass(editor, file)) {
                // No controller class for the file means false; otherwise CubaWindows must find a
                // generic entity class on that controller.
                val controllerClass = ScreenControllerNotificationProvider.getControllerClass(project, file) ?: return false

                return CubaWindows.getGenericEntityClass(controllerClass) != null
            }
        }
        return false
    }

    override fun getFamilyName(): String = "Go to Entity"

    override fun getActionId(): String = "navigateToEntityAction"

    override fun getIcon(flags: Int): Icon {
        return CubaIcons.Tree.DataModel
    }
}
