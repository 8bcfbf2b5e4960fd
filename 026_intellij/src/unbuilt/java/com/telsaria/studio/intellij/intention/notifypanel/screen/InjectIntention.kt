/*
 * An intention whose name and icon come from InjectActionInfo, and which, unlike its base class,
 * also accepts composite component classes.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.intellij.ui.CompositeComponentNotificationProvider
import com.telsaria.studio.intellij.ui.sd.InjectActionInfo
import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import javax.swing.Icon

class InjectIntention : ScreenControllerNotificationIntention() {
    override fun getFamilyName(): String = InjectActionInfo.CAPTION

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        // These are the same guards the base class applies: no editor, an active selection, no
        // file, or a caret outside a class each make the intention unavailable.
        if (editor == null || editor.selectionModel.hasSelection() || file == null || isCursorOutOfClass(editor, file)) {
            return false
        }
        // The screen controller class is tried first and the composite class second; if both are
        // null the intention is unavailable. Otherwise the class goes to the two-argument check,
        // which is not overridden here and so returns true.
        val controllerClass: PsiClass = ScreenControllerNotificationProvider.getControllerClass(project, file)
                ?: CompositeComponentNotificationProvider.getCompositeClass(project, file) ?: return false
        return checkIsAvailable(editor, controllerClass)
    }


    override fun getIcon(@IconFlags flags: Int): Icon = InjectActionInfo.ICON
}
