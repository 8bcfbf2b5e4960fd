/*
 * Intention for subscribing to events in a component file, with its caption and icon taken from
 * SubscribeToEventAction. It is offered only when the editor holds a notification panel under
 * ComponentEditorNotificationProvider.KEY and the parent class's check also passes.
 */
package com.telsaria.studio.intellij.intention.notifypanel.component

import com.telsaria.studio.intellij.action.events.BackendEventHandlerGenerator
import com.telsaria.studio.intellij.ui.component.ComponentEditorNotificationProvider
import com.telsaria.studio.intellij.ui.component.ComponentEditorNotificationProvider.SubscribeToEventAction
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.ui.EditorNotificationPanel

import javax.swing.Icon

class EventsIntention : ComponentEditorNotificationIntention() {


    override fun getFamilyName(): String = SubscribeToEventAction.CAPTION

    override fun getIcon(flags: Int): Icon {
        return SubscribeToEventAction.ICON
    }

    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        // A null editor or missing user data gives null here, which makes the intention
        // unavailable before the parent check runs.
        val notificationPanel = editor?.getUserData(ComponentEditorNotificationProvider.KEY) as EditorNotificationPanel?

        return  notificationPanel != null &&
                super.checkIsAvailable(project, editor, file)
    }

    /**
     * File-level check: the file must be supported by BackendEventHandlerGenerator and also be a
     * managed bean; both must hold.
     */
    override fun checkIsAvailable(file: PsiFile): Boolean =
            BackendEventHandlerGenerator.isSupported(file) &&
                    FilesFilterUtil.isManagedBean(file)
}
