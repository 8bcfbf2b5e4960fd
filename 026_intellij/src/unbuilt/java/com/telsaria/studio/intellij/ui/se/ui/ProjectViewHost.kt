package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.subscription.LicenseViewService
import com.intellij.openapi.project.Project

class ProjectViewHost(private val project: Project) : ViewHost {
    override var view: LicenseView? = null

    override fun close() {
        // With no view attached, the project's subscription is still removed.
        view?.closeView()
        LicenseViewService.removeSubscription(project)
    }
}
