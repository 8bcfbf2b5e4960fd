/*
 * Offers the inject intention for screen controllers and, failing that, for composite component
 * classes. It replaces the base availability check so that either kind of class qualifies.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.intellij.ui.CompositeComponentNotificationProvider
import com.telsaria.studio.intellij.ui.sd.InjectActionInfo
import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

import javax.swing.Icon

class InjectIntention : ScreenControllerNotificationIntention() {

    override fun getIcon(flags: Int): Icon = InjectActionInfo.ICON

    /**
     * Requires an editor, no selection, a file and isCursorOutOfClass returning false before any
     * class lookup runs.
     */
    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean =
            if (editor != null && !editor.selectionModel.hasSelection() && file != null && !isCursorOutOfClass(editor, file)) {
                // falls back to the composite component class when the file is not a screen controller
                val pc = ScreenControllerNotificationProvider.getControllerClass(project, file)
                        ?: CompositeComponentNotificationProvider.getCompositeClass(project, file)
                if (pc != null) {
                    // The two-argument check is not overridden here, so the base version returns
                    // true and availability rests only on finding a class.
                    checkIsAvailable(editor, pc)
                } else false
            } else false

    override fun getFamilyName(): String = InjectActionInfo.CAPTION
}
