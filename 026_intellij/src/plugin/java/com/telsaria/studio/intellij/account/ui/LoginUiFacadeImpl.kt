/*
 * Shows account UI with IDE dialogs and notifications. The error dialog and the login-required
 * dialog return the index of the chosen button, which is turned into a logout call or a Boolean.
 * The success notification carries an action that reopens the profile through AccountService
 * rather than through this facade.
 */
package com.telsaria.studio.intellij.account.ui

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.telsaria.studio.intellij.account.service.AccountService
import com.telsaria.studio.intellij.account.util.AccountBundle
import com.intellij.CommonBundle
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

class LoginUiFacadeImpl : LoginUiFacade {

    companion object {
        /**
         * Queues command to run later on the IDE event dispatch thread.
         */
        fun invokeLater(command: () -> Unit) =
                ApplicationManager.getApplication().invokeLater(command)
    }

    override fun showUserInfoDialog(project: Project?, marketplaceProfile: MarketplaceProfile) =
            UserInfoDialog(project, marketplaceProfile).show()

    /**
     * Expires the notification before opening the dialog, so the link cannot be clicked again. It
     * goes through AccountService.showUserInfoDialog, which needs only a project, because the
     * notification has no MarketplaceProfile to pass to this facade's own showUserInfoDialog.
     */
    private fun getShowUserInfoDialogAction(): NotificationAction =
            NotificationAction.create(AccountBundle.message("login.success.notification.show.user.profile.action")) { e, notification ->
                notification.expire()
                AccountService.getInstance().showUserInfoDialog(e.project)
            }

    override fun showUserLoggedInNotification(project: Project?) {
        CubaNotificationsManager.showNotification(
                AccountBundle.message("login.success.notification.capture"),
                null,
                NotificationType.INFORMATION,
                project,
                null,
                arrayOf(getShowUserInfoDialogAction()),
                true
        );
    }

    /**
     * Button order matters. With the logout button, logout is index 0 and OK is 1, so a result of
     * 0 means logout. Without it, 0 is OK, and the withLogoutButton check keeps that from logging
     * out. Closing the dialog gives a negative result, which triggers nothing.
     */
    override fun showErrorMessage(text: String, title: String, withLogoutButton: Boolean) {
        val options = if (withLogoutButton) {
            arrayOf(AccountBundle.message("login.error.dialog.logout.button"), CommonBundle.getOkButtonText())
        } else {
            arrayOf(CommonBundle.getOkButtonText())
        }
        val result = Messages.showDialog(text, title, options, 0, Messages.getErrorIcon())
        if (withLogoutButton && result == 0) {
            AccountService.getInstance().logOut()
        }
    }

    /**
     * Returns true only when the login button at index 0 is pressed; Cancel or closing the dialog
     * gives false.
     */
    override fun showLoginRequiredDialog(project: Project?): Boolean =
            Messages.showOkCancelDialog(project,
                AccountBundle.message("login.auth.required.dialog.prompt"),
                AccountBundle.message("login.auth.required.dialog.caption"),
                AccountBundle.message("login.auth.required.dialog.login.button"),
                CommonBundle.getCancelButtonText(), Messages.getInformationIcon()
            ) == 0
}
