/*
 * Offers the entity panel's add-attribute action as an intention, taking its caption and icon from
 * AddAttributeAction.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.backend.ed.EntityWriter
import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.intellij.ui.entity.toppanel.AddAttributeAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import javax.swing.Icon

class AddAttributeIntention : EntityEditorNotificationIntention() {
    override fun getFamilyName(): String = AddAttributeAction.CAPTION
    override fun getIcon(flags: Int): Icon = AddAttributeAction.ICON


    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        // The apply block only allows an early return: if EntityWriter.getInstance gives null, the
        // method returns false before any editor checks run.
        apply {
            EntityWriter.getInstance(file) ?: return false
        }
        // AppStudioUtils.b() must also return true.
        return super.checkIsAvailable(project, editor, file) && AppStudioUtils.b()
    }
}
