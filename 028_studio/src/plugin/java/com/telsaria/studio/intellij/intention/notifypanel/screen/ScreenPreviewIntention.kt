/*
 * Offers the screen preview intention in files that resolve to a screen descriptor, taking its
 * caption and icon from the descriptor provider's preview action.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention
import com.telsaria.studio.intellij.ui.sd.ScreenDescriptorNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

import javax.swing.Icon

class ScreenPreviewIntention : EditorNotificationIntention() {

    override fun getIcon(flags: Int): Icon = ScreenDescriptorNotificationProvider.PreviewAction.ICON

    @SuppressWarnings("Duplicates")
    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean =
            if (editor != null && !editor.selectionModel.hasSelection() && file != null && AppStudioUtils.b()) {
                ScreenDescriptorNotificationProvider.getScreen(project, file) != null
            } else false

    override fun getFamilyName(): String = ScreenDescriptorNotificationProvider.PreviewAction.CAPTION
}
