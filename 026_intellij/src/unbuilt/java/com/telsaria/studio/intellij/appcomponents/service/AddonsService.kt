/*
 * Declares the project-level service that opens the add-ons dialog on a given tab, resolved
 * through the project's service container.
 */
package com.telsaria.studio.intellij.appcomponents.service

import com.telsaria.studio.intellij.ui.appcomponents.AddonsDialogTab
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import kotlin.jvm.JvmStatic

interface AddonsService {

    fun showAddonsDialog(tab: AddonsDialogTab)

    companion object {
        // JvmStatic lets Java code call AddonsService.getInstance(project) directly.
        @JvmStatic
        fun getInstance(project: Project): AddonsService {
            return project.service()
        }
    }
}
