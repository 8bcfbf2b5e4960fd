/*
 * Maps a login-related exception to a user-facing reaction. The reaction is a logged warning with
 * an error dialog, a login-required prompt that can restart browser login, or nothing for
 * cancelled requests. Dialogs are queued on the UI thread with invokeLater, so onLoginError can be
 * called from background tasks. The branches are checked in order, and the first match wins.
 */
package com.telsaria.studio.intellij.account.service

import com.telsaria.studio.intellij.account.ui.LoginUiFacade
import com.telsaria.studio.intellij.account.util.BadUserCredentialsException
import com.telsaria.studio.intellij.account.util.EmptyUserDataResponse
import com.telsaria.studio.intellij.account.util.RequestCancelledException
import com.telsaria.studio.intellij.account.util.ServerUnavailableException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.io.HttpRequests

class IntellijAccountServiceErrorHandler(private val uiFacade: LoginUiFacade) : AccountServiceErrorHandler {

    companion object {
        @JvmStatic
        private val LOG = Logger.getInstance(IntellijAccountServiceErrorHandler::class.java)

        private fun invokeOnUi(runnable: () -> Unit) {
            ApplicationManager.getApplication().invokeLater(runnable)
        }
    }

    override fun onLoginError(error: Exception, project: Project?) {
        when {
            // Checked first, so a message containing "Connection refused" takes this branch even
            // for other exception types; this dialog hides the logout button.
            error.message?.contains("Connection refused") == true || error is ServerUnavailableException -> {
                logErrorAndDisplayLoginFailDialog("Could not connect to the server. Check your Internet connection then try again.",
                        "Connection Error", error, false)
            }
            // Cancelled requests are silent: nothing is logged or shown.
            error is RequestCancelledException -> {
            }
            error is EmptyUserDataResponse -> {
                logErrorAndDisplayLoginFailDialog("Server returned empty user data", "Login Error", error)
            }
            // Not logged; the user is only asked to log in again.
            error is BadUserCredentialsException -> {
                showLoginRequiredDialog(project)
            }
            // For example, statusCode 403 shows "Server returned 403 code".
            error is HttpRequests.HttpStatusException -> {
                logErrorAndDisplayLoginFailDialog("Server returned ${error.statusCode} code", "Connection Error", error)
            }
            else -> {
                // Falls back to the exception message as the dialog text, or a pointer to the log
                // when the message is null.
                logErrorAndDisplayLoginFailDialog(error.message ?: "See log for details", "Login Error", error)
            }
        }
    }

    private fun showLoginRequiredDialog(project: Project?) = invokeOnUi {
        if(uiFacade.showLoginRequiredDialog(project)) {
            // Confirming the dialog starts a new browser login with no callback.
            AccountService.getInstance().logInViaBrowser(project)
        }
    }

    private fun showErrorMessage(text: String, title: String, withLogoutButton: Boolean = true) = invokeOnUi {
        uiFacade.showErrorMessage(text, title, withLogoutButton)
    }

    private fun logErrorAndDisplayLoginFailDialog(message: String,
                                                  title: String,
                                                  e: Exception,
                                                  withLogoutButton: Boolean = true) {
        // The stack trace is logged right away, while the dialog itself is shown later on the UI
        // thread.
        LOG.warn(e.message, e)
        showErrorMessage(message, title, withLogoutButton)
    }
}
