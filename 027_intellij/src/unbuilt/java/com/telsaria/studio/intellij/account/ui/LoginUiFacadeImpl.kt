/*
 * Shows the account flow's UI with IntelliJ dialogs and notifications. It covers the profile
 * dialog, a login-success notification whose action reopens the profile, an error dialog with an
 * optional logout button, and a login-required confirmation. Several of these paths call back into
 * AccountService, so the facade and the service call each other.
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
         * Queues the command on the application's event dispatch thread and returns at once,
         * without waiting for it to run.
         */
        fun invokeLater(command: () -> Unit) {
            ApplicationManager.getApplication().invokeLater { command() }
        }
    }

    override fun showUserInfoDialog(project: Project?, marketplaceProfile: MarketplaceProfile) {
        UserInfoDialog(project, marketplaceProfile).show()
    }

    /**
     * Because this is a getter, each access builds a new NotificationAction, so every notification
     * gets its own action instance.
     */
    private val showUserInfoDialogAction
        get() = NotificationAction.create(AccountBundle.message("login.success.notification.show.user.profile.action")) { event, notification ->
            with(notification) {
                // The notification is expired before the dialog opens so it does not linger.
                // event.getProject() may be null, and that null is passed on to the service.
                expire()
                AccountService.getInstance().showUserInfoDialog(event.getProject())
            }
        }

    override fun showUserLoggedInNotification(project: Project?) {
        // The single action comes from the getter above, so clicking it both dismisses this
        // notification and opens the profile.
        CubaNotificationsManager.showNotification(
                AccountBundle.message("login.success.notification.capture"),
                type = NotificationType.INFORMATION,
                project = project,
                actions = arrayOf(showUserInfoDialogAction)
        )
    }

    /**
     * When withLogoutButton is true, button index 0 is Logout and index 1 is OK. Otherwise index 0
     * is OK. Index 0 is also the default choice.
     */
    override fun showErrorMessage(text: String, title: String, withLogoutButton: Boolean) {
        Messages.showDialog(
                text,
                title,
                if (withLogoutButton) {
                    arrayOf(
                            AccountBundle.message("login.error.dialog.logout.button"),
                            CommonBundle.getOkButtonText()
                    )
                } else {
                    arrayOf(
                            CommonBundle.getOkButtonText()
                    )
                },
                0,
                Messages.getErrorIcon()
        ).also {
            // Logout happens only when the Logout button exists and the returned index is 0. OK,
            // at index 1, or closing the dialog leaves the session as it is.
            if (withLogoutButton && it == 0) {
                AccountService.getInstance().logOut()
            }
        }
    }

    /**
     * Returns true only when the user presses the login button, which maps to Messages.OK. Cancel
     * or closing the dialog gives false.
     */
    override fun showLoginRequiredDialog(project: Project?): Boolean {
        return Messages.showOkCancelDialog(
                project,
                AccountBundle.message("login.auth.required.dialog.prompt"),
                AccountBundle.message("login.auth.required.dialog.caption"),
                AccountBundle.message("login.auth.required.dialog.login.button"),
                CommonBundle.getCancelButtonText(),
                Messages.getInformationIcon()
        ) == Messages.OK
    }
}
