/*
 * Links closing the license view to removing the license held for one project.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.license.removeLicense
import com.intellij.openapi.project.Project

class ProjectViewHost(private val project: Project) : ViewHost {
    override var view: LicenseView? = null

    /**
     * The current view is closed if one is set, and then the project's license is removed; with no
     * view, only the removal runs.
     */
    override fun close() {
        view?.closeView()
        removeLicense(project)
    }
}
