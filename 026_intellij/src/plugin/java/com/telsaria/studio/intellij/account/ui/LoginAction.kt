/*
 * Toolbar action that either starts a browser sign-in or shows the signed-in user's profile,
 * depending on the account service's login state. update reads that same state to choose the icon
 * and label, so what the action shows matches what a click will do when the presentation was last
 * refreshed.
 */
package com.telsaria.studio.intellij.account.ui

import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.account.service.AccountService
import com.telsaria.studio.intellij.action.CubaProjectAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader

import javax.swing.Icon

class LoginAction : CubaProjectAction() {

    private val loginService = ServiceManager.getService(AccountService::class.java)

    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        if (!loginService.isLoggedIn()) {
            loginService.logInViaBrowser(project)
        } else {
            loginService.showUserInfoDialog(project)
        }
    }

    override fun update(e: AnActionEvent) {
        val presentation = e.presentation
        if (AccountService.getInstance().isLoggedIn()) {
            presentation.icon = enabledIcon
            presentation.text = "CUBA User Profile"
        } else {
            presentation.icon = disabledIcon
            presentation.text = "Sign In To CUBA"
        }
    }

    /**
     * BGT runs update off the UI thread; update here only reads login state and sets presentation
     * fields.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    companion object {
        val enabledIcon: Icon = CubaIcons.Menu.CubaLoggedInUser
        /**
         * The signed-out icon is a greyed copy of the signed-in icon, so both come from one image;
         * the !! throws when the companion initializes if no disabled variant can be made.
         */
        val disabledIcon: Icon = IconLoader.getDisabledIcon(enabledIcon)!!
    }
}
