/*
 * Contract for the account UI: a profile dialog, an error dialog with an optional logout button, a
 * sign-in notification and a login-required prompt. getInstance resolves the registered
 * application service.
 */
package com.telsaria.studio.intellij.account.ui

import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface LoginUiFacade {

    companion object {
        fun getInstance(): LoginUiFacade = service()
    }

    fun showUserInfoDialog(project: Project?, marketplaceProfile: MarketplaceProfile)
    fun showErrorMessage(text: String, title: String, withLogoutButton: Boolean = true)
    fun showUserLoggedInNotification(project: Project?)
    fun showLoginRequiredDialog(project: Project?): Boolean
}
