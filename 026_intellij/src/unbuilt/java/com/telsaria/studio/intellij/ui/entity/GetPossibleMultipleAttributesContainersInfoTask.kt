/*
 * Runs a lookup over one entity as a cancellable background task titled "Searching screens", whose
 * result groups attribute containers under each EntityAttribute in a MultiMap.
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
import com.intellij.util.containers.MultiMap

internal class GetPossibleMultipleAttributesContainersInfoTask(project: Project,
                                                               private val entity: Entity):
        Task.WithResult<MultiMap<EntityAttribute, AttributesContainerInfo>, Exception>(project, "Searching screens", true) {
    override fun compute(indicator: ProgressIndicator): MultiMap<EntityAttribute, AttributesContainerInfo> {
        return ApplicationManager.getApplication().runReadAction(Computable {
            // Unlike the single-attribute lookup, the progress indicator is passed down, so the
            // helper can report progress or honour cancellation while it runs under the read lock.
            EntityAttributesToScreensUtil._getPossibleMultipleAttributesContainersInfo(project, entity, indicator)
        })
    }
}
