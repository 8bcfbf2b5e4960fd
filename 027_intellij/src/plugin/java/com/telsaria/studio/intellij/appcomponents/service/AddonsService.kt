/*
 * Project-level contract for opening the addons dialog on a chosen tab; getInstance returns the
 * implementation that IntelliJ's ServiceManager has registered for the project.
 */
package com.telsaria.studio.intellij.appcomponents.service

import com.telsaria.studio.intellij.ui.appcomponents.AddonsDialogTab
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import kotlin.jvm.JvmStatic

interface AddonsService {

    companion object {
        @JvmStatic
        fun getInstance(project: Project): AddonsService =
                ServiceManager.getService(project, AddonsService::class.java)
    }

    fun showAddonsDialog(tab: AddonsDialogTab)
}
