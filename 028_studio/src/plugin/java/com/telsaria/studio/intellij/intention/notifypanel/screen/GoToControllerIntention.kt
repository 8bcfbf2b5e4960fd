/*
 * Offers a Go to Controller intention in files that resolve to a screen, identifying itself by the
 * caption of the descriptor notification provider's controller popup action.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention
import com.telsaria.studio.intellij.ui.sd.ScreenDescriptorNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

import javax.swing.Icon

class GoToControllerIntention : EditorNotificationIntention() {

    override val actionId: String
        get() = ScreenDescriptorNotificationProvider.ControllerPopupActionInfo.CAPTION

    override fun getIcon(flags: Int): Icon = ScreenDescriptorNotificationProvider.ControllerPopupActionInfo.ICON

    /**
     * Needs an editor, no text selection and a file, and the file must then resolve to a screen
     * through getScreen. A missing editor or a null screen gives false.
     */
    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean =
            if (editor != null && !editor.selectionModel.hasSelection() && file != null)
                ScreenDescriptorNotificationProvider.getScreen(project, file) != null
            else false

    override fun getFamilyName(): String = "Go to Controller"
}
