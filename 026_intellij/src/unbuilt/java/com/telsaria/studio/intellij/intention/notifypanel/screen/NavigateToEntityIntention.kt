/*
 * An intention labelled "Go to Entity" with action id "navigateToEntityAction" and the data-model
 * tree icon. It extends the generic editor notification intention rather than the
 * screen-controller base, so it runs its own availability checks. These require a file that owns
 * classes, a caret inside a class, and a controller whose generic entity class can be resolved.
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
    override fun getFamilyName() = "Go to Entity"

    override fun getActionId(): String = "navigateToEntityAction"

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        if (editor == null || editor.selectionModel.hasSelection() || file == null) {
            return false
        }
        // The PsiClassOwner test runs before the caret test, so the caret check only ever sees
        // files that declare classes.
        if (file !is PsiClassOwner || isCursorOutOfClass(editor, file)) {
            return false
        }
        val controllerClass = ScreenControllerNotificationProvider.getControllerClass(project, file)
                ?: return false
        // A controller alone is not enough: the intention appears only when CubaWindows can
        // resolve the controller's generic entity class.
        return CubaWindows.getGenericEntityClass(controllerClass) != null
    }

    override fun getIcon(@IconFlags flags: Int): Icon =
            CubaIcons.Tree.DataModel
}
