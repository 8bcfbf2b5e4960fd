/*
 * Intention offering the Inject... action in a component file, shown with InjectAction's icon.
 * Availability needs a notification panel stored on the editor under
 * ComponentEditorNotificationProvider.KEY, plus the parent class's check.
 */
package com.telsaria.studio.intellij.intention.notifypanel.component

import com.telsaria.studio.intellij.action.inject.InjectGenerator
import com.telsaria.studio.intellij.ui.component.ComponentEditorNotificationProvider
import com.telsaria.studio.intellij.ui.component.ComponentEditorNotificationProvider.InjectAction
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.ui.EditorNotificationPanel

import javax.swing.Icon

class InjectIntention : ComponentEditorNotificationIntention() {
    override fun getFamilyName(): String = "Inject..."

    override fun getIcon(flags: Int): Icon {
        return InjectAction.ICON
    }

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        // A null editor or no stored panel yields null, so the method returns false without
        // calling the parent check.
        val notificationPanel = editor?.getUserData(ComponentEditorNotificationProvider.KEY) as EditorNotificationPanel?

        return  notificationPanel != null &&
                super.checkIsAvailable(project, editor, file)
    }

    /**
     * File-level check: InjectGenerator must support the file, and the file must be either a
     * managed bean or a service.
     */
    override fun checkIsAvailable(file: PsiFile): Boolean =
            InjectGenerator.isSupported(file) &&
            (FilesFilterUtil.isManagedBean(file) || FilesFilterUtil.isService(file))
}
