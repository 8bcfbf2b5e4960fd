/*
 * Wraps a lookup of the attribute containers for one attribute of an entity in a cancellable
 * background task titled "Searching screens", whose result is the lookup's collection.
 */
package com.telsaria.studio.intellij.ui.entity

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityAttribute
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable

internal class GetPossibleAttributeContainersInfoTask(project: Project,
                                                      private val entity: Entity,
                                                      private val attribute: EntityAttribute):
        Task.WithResult<Collection<AttributesContainerInfo>, Exception>(project, "Searching screens", true) {
    override fun compute(indicator: ProgressIndicator): Collection<AttributesContainerInfo> {
        // Background threads must hold the read lock to read project model data, and the helper's
        // return value passes through unchanged as the task result.
        return ApplicationManager.getApplication().runReadAction(Computable {
            EntityAttributesToScreensUtil._getPossibleAttributeContainersInfo(project, entity, attribute)
        })
    }
}
