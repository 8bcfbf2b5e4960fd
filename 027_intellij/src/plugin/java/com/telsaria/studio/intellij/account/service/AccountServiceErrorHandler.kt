/*
 * Contract for reporting a failed login, optionally tied to a project.
 */
package com.telsaria.studio.intellij.account.service

import com.intellij.openapi.project.Project

internal interface AccountServiceErrorHandler {
    fun onLoginError(error: Exception, project: Project?)
}
