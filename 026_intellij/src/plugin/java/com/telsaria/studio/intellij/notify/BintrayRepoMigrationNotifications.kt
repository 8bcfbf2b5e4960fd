/*
 * After project data is imported, opens BintrayRepoMigrationDialog at most once per instance, when
 * a Bintray repository is still referenced and the warning is not suppressed.
 */
package com.telsaria.studio.intellij.notify

import com.telsaria.studio.backend.config.PluginProjectConfig
import com.telsaria.studio.backend.config.ProjectState
import com.telsaria.studio.backend.events.ProjectDataImportedListener
import com.telsaria.studio.backend.model.StudioProject
import com.intellij.openapi.project.Project

class BintrayRepoMigrationNotifications(private val project: Project) : ProjectDataImportedListener {
    private var notificationShown: Boolean = false

    private val projectState: ProjectState = PluginProjectConfig.getInstance(project).state

    init {
        ProjectDataImportedListener.subscribe(project, this)
    }

    override fun projectImported() {
        if (!notificationShown
                && hasBintrayRepo()
                && !projectState.suppressBintrayRepoNotification) {
            // This is set before showing the dialog, so later imports skip it even if do-not-ask
            // stays clear.
            notificationShown = true

            BintrayRepoMigrationDialog(project, projectState).show()
        }
    }

    private fun hasBintrayRepo(): Boolean {
        val studioProject = StudioProject.getInstance(project)
        // Uses exact string matches, so a URL with a trailing slash would not count.
        if (studioProject.cubaRepository?.url == "https://dl.bintray.com/cuba-platform/main") {
            return true
        }
        return studioProject.repositories.any {
            it.url == "https://cuba-platform.bintray.com/premium"
        }
    }

}
