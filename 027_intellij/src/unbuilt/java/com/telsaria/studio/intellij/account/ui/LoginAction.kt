/*
 * Provides one action that signs the user in or shows their profile, depending on the
 * AccountService login state. update sets the icon and text whenever the platform refreshes the
 * action. doActionPerformed is reached through CubaProjectAction with a project and either starts
 * the browser login or opens the user info dialog.
 */
package com.telsaria.studio.intellij.account.ui

import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.account.service.AccountService
import com.telsaria.studio.intellij.action.CubaProjectAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader

import javax.swing.Icon

class LoginAction : CubaProjectAction() {

    companion object {
        val enabledIcon: Icon = CubaIcons.Menu.CubaLoggedInUser
        /**
         * The disabled icon is derived once from the enabled one. If IconLoader returns null,
         * companion initialisation fails with a NullPointerException.
         */
        val disabledIcon: Icon = IconLoader.getDisabledIcon(enabledIcon) ?: throw NullPointerException()
    }

    /**
     * This service is resolved once per action instance, while update looks it up through
     * getInstance on each call.
     */
    private val loginService = ServiceManager.getService(AccountService::class.java)

    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        if (!loginService.isLoggedIn()) {
            loginService.logInViaBrowser(project)
        } else {
            loginService.showUserInfoDialog(project)
        }
    }

    override fun update(e: AnActionEvent) {
        with(e.presentation) {
            if (AccountService.getInstance().isLoggedIn()) {
                icon = enabledIcon
                text = "CUBA User Profile"
            } else {
                icon = disabledIcon
                text = "Sign In To CUBA"
            }
        }
    }
}
