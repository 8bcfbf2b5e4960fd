/*
 * Opens the add-ons dialog on a chosen tab by wrapping a fresh dialog controller for this project
 * in the UI manager and showing its main dialog.
 */
package com.telsaria.studio.intellij.appcomponents.service

import com.telsaria.studio.intellij.appcomponents.AddonsDialogController
import com.telsaria.studio.intellij.ui.appcomponents.AddonsDialogTab
import com.telsaria.studio.intellij.ui.appcomponents.AppComponentsUiManager
import com.intellij.openapi.project.Project

class AddonsServiceImpl(private val project: Project) : AddonsService {

    override fun showAddonsDialog(tab: AddonsDialogTab) {
        AppComponentsUiManager(createAppComponentsManager())
                .createMainDialog(tab)
                .show()
    }

    /**
     * Builds a new controller on each dialog request, so dialogs share no controller state.
     */
    private fun createAppComponentsManager() = AddonsDialogController(project)
}
