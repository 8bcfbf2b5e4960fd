/*
 * Offers the install-delegate intention only on screen controllers that
 * CubaWindows.isNewScreenController accepts, on top of the base editor, selection, cursor and
 * controller lookups.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiClass

import javax.swing.Icon

class InstallDelegateIntention : ScreenControllerNotificationIntention() {

    /**
     * Called by the base check only after a controller class was found, so controllerClass is
     * never null here.
     */
    override fun checkIsAvailable(editor: Editor, controllerClass: PsiClass): Boolean = CubaWindows.isNewScreenController(controllerClass)

    override fun getFamilyName(): String = ScreenControllerNotificationProvider.InstallDelegateActionInfo.CAPTION

    override fun getIcon(flags: Int): Icon = ScreenControllerNotificationProvider.InstallDelegateActionInfo.ICON
}
