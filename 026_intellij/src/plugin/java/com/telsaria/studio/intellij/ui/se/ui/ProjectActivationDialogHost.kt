/*
 * Host tied to one project that keeps the current activation view and handles removing the
 * project's subscription.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.license.removeLicense
import com.intellij.openapi.project.Project

class ProjectActivationDialogHost(private val project: Project) : ActivationDialogHost {

    private var view: ActivationView? = null

    override fun getView(): ActivationView? {
        return this.view
    }

    override fun setView(view: ActivationView?) {
        this.view = view
    }

    /**
     * Closes the stored view first, if one is set, then calls removeLicense for the project; with
     * no view set only the removal runs.
     */
    override fun removeSubscription() {
        getView()?.closeView()
        removeLicense(project)
    }
}
