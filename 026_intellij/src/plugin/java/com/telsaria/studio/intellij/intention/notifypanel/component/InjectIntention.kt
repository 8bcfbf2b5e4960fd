/*
 * Offers the panel's inject action as an intention, taking its icon from
 * ComponentEditorNotificationProvider.InjectAction.
 */
package com.telsaria.studio.intellij.intention.notifypanel.component

import com.telsaria.studio.intellij.action.inject.InjectGenerator
import com.telsaria.studio.intellij.ui.component.ComponentEditorNotificationProvider
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.ui.EditorNotificationPanel
import javax.swing.Icon

class InjectIntention : ComponentEditorNotificationIntention() {
    /**
     * This literal is also the actionId, so it must equal the panel button's id for the click to
     * land.
     */
    override fun getFamilyName(): String = "Inject..."

    override fun getIcon(flags: Int): Icon = ComponentEditorNotificationProvider.InjectAction.ICON

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        // Without a panel stored under KEY there is no button to click, so the intention is
        // hidden.
        if ((editor?.getUserData(ComponentEditorNotificationProvider.KEY) as? EditorNotificationPanel) == null) {
            return false
        }
        return super.checkIsAvailable(project, editor, file)

    }

    /**
     * InjectGenerator must support the file, which must be either a managed bean or a service.
     */
    override fun checkIsAvailable(file: PsiFile): Boolean {
        return InjectGenerator.isSupported(file) && (FilesFilterUtil.isManagedBean(file) || FilesFilterUtil.isService(file))
    }
}
