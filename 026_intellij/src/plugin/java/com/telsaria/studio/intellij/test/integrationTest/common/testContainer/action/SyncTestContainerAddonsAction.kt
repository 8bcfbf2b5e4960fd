/*
 * IDE action that syncs test containers with the project's own base projects. It passes their
 * artifact groups to updateTestContainersAppComponents and relies on that function's default
 * scope, superclasses and core-artifact addition. It then shows one notification. That
 * notification names only the containers whose update returned true, or reports that none were
 * updated.
 */
package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.action

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.intellij.action.CubaProjectAction
import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.updateTestContainersAppComponents
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class SyncTestContainerAddonsAction : CubaProjectAction(){
    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        val studioProject = StudioProject.getInstance(project)
        // Each own base project contributes its artifact group as one app-components value.
        val updatedTestContainers =
            updateTestContainersAppComponents(
                project,
                studioProject.ownBaseProjects.map{it.artifactGroup}
            )
        // Containers whose update returned false are dropped, and the names of the rest keep the
        // map's iteration order.
        val successfullyUpdatedTestContainerNames =
            updatedTestContainers.filterValues { it }.keys.map { it.name }
        if(successfullyUpdatedTestContainerNames.isEmpty()) {
            CubaNotificationsManager.showNotification(
                NOTIFICATION_CAPTION,
                "No test containers were updated"
            )
        } else {
            // trimMargin strips everything up to the | character, so names A and B yield "Updated
            // test containers:\nA, B".
            CubaNotificationsManager.showNotification(
                NOTIFICATION_CAPTION,
                """Updated test containers:
                |${successfullyUpdatedTestContainerNames.joinToString(", ")}
            """.trimMargin()
            )
        }
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    companion object {
        private const val NOTIFICATION_CAPTION = "Test containers sync complete"
        const val ID = "cuba.syncTestContainerAddonsAction"
    }
}
