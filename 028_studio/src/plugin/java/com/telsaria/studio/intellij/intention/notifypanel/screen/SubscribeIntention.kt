/*
 * Offers the subscribe intention only on screen controllers that CubaWindows.isNewScreenController
 * accepts, after the base editor, selection, cursor and controller checks.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiClass

import javax.swing.Icon

class SubscribeIntention : ScreenControllerNotificationIntention() {

    /**
     * Same filter as InstallDelegateIntention, so the two intentions are available on the same
     * controllers.
     */
    override fun checkIsAvailable(editor: Editor, controllerClass: PsiClass): Boolean = CubaWindows.isNewScreenController(controllerClass)

    override fun getFamilyName(): String = ScreenControllerNotificationProvider.SubscribeActionInfo.CAPTION

    override fun getIcon(flags: Int): Icon = ScreenControllerNotificationProvider.SubscribeActionInfo.ICON
}
