/*
 * Offers the panel's subscribe-to-event action as an intention. Its caption and icon come from
 * ComponentEditorNotificationProvider.SubscribeToEventAction, and because actionId defaults to
 * familyName, the clicked button is the one with that caption as its id.
 */
package com.telsaria.studio.intellij.intention.notifypanel.component

import com.telsaria.studio.intellij.action.events.BackendEventHandlerGenerator
import com.telsaria.studio.intellij.ui.component.ComponentEditorNotificationProvider
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.ui.EditorNotificationPanel
import javax.swing.Icon

class EventsIntention : ComponentEditorNotificationIntention() {
    override fun getFamilyName(): String = ComponentEditorNotificationProvider.SubscribeToEventAction.CAPTION

    override fun getIcon(flags: Int): Icon = ComponentEditorNotificationProvider.SubscribeToEventAction.ICON

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        // The editor must hold a panel under the provider's KEY; a null editor or a value that is
        // not an EditorNotificationPanel gives false.
        if ((editor?.getUserData(ComponentEditorNotificationProvider.KEY) as? EditorNotificationPanel) == null) {
            return false
        }
        return super.checkIsAvailable(project, editor, file)
    }

    /**
     * The file must be supported by BackendEventHandlerGenerator and also count as a managed bean.
     */
    override fun checkIsAvailable(file: PsiFile): Boolean {
        return BackendEventHandlerGenerator.isSupported(file) && FilesFilterUtil.isManagedBean(file)
    }
}
