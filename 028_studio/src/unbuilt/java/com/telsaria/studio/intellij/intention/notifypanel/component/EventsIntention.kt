/*
 * Offers the subscribe-to-event action as an intention, reusing that action's caption and icon.
 */
package com.telsaria.studio.intellij.intention.notifypanel.component

import com.telsaria.studio.intellij.ui.component.ComponentEditorNotificationProvider.SubscribeToEventAction
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil
import com.intellij.openapi.util.Iconable.IconFlags
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import javax.swing.Icon

class EventsIntention : ComponentEditorNotificationIntention() {

    override fun getFamilyName(): String = SubscribeToEventAction.CAPTION

    override fun getIcon(@IconFlags flags: Int): Icon = SubscribeToEventAction.ICON

    /**
     * This runs only after the base checks pass, so the caret is already inside a class and the
     * file is non-null.
     */
    override fun checkIsAvailable(file: PsiFile): Boolean {
        return file is PsiJavaFile && FilesFilterUtil.isManagedBean(file)
    }
}
