/*
 * Implements AddonsService by building the main addons dialog for the requested tab and showing
 * it.
 */
package com.telsaria.studio.intellij.appcomponents.service

import com.telsaria.studio.intellij.appcomponents.AddonsDialogController
import com.telsaria.studio.intellij.ui.appcomponents.AddonsDialogTab
import com.telsaria.studio.intellij.ui.appcomponents.AppComponentsUiManager
import com.intellij.openapi.project.Project

class AddonsServiceImpl(private val project: Project) : AddonsService {

    override fun showAddonsDialog(tab: AddonsDialogTab) {
        // Each call creates a new AddonsDialogController and UI manager; this class reuses nothing
        // between calls.
        AppComponentsUiManager(createAppComponentsManager()).createMainDialog(tab).show()
    }

    private fun createAppComponentsManager() = AddonsDialogController(project)
}
