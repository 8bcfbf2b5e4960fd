/*
 * An intention offered only when the inherited checks resolve a screen controller class and
 * CubaWindows.isNewScreenController accepts it. Its family name and icon both come from
 * GenerateHandlerActionInfo.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiClass
import javax.swing.Icon

class GenerateHandlerIntention : ScreenControllerNotificationIntention() {
    /**
     * The base class calls this after finding the controller class; returning false hides the
     * intention for that file.
     */
    override fun checkIsAvailable(editor: Editor, controllerClass: PsiClass) =
            CubaWindows.isNewScreenController(controllerClass)

    override fun getFamilyName(): String = ScreenControllerNotificationProvider.GenerateHandlerActionInfo.CAPTION


    override fun getIcon(flags: Int): Icon =
            ScreenControllerNotificationProvider.GenerateHandlerActionInfo.ICON
}
