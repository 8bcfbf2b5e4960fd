/*
 * Reacts to add-on changes by queueing a task that tries to run the action with id
 * "cuba.syncTestContainerAddonsAction".
 */
package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.watcher

import com.telsaria.studio.backend.events.CubaAfterImportTaskExecutor
import com.telsaria.studio.backend.model.base.BaseProject
import com.telsaria.studio.intellij.action.ActionPlace
import com.telsaria.studio.intellij.action.CubaActionUtil
import com.telsaria.studio.intellij.appcomponents.event.AddonsChangeListener
import com.intellij.openapi.project.Project

class TestContainersSynchronizer(private val project: Project) : AddonsChangeListener() {

    /**
     * Both add-on lists are ignored, so any change schedules the same sync, and it is deferred
     * through CubaAfterImportTaskExecutor instead of running inline.
     */
    override fun onAddonsChanged(curr: List<BaseProject>, prev: List<BaseProject>) {
        CubaAfterImportTaskExecutor.getInstance(project).addTask {
            CubaActionUtil.tryToExecuteAction("cuba.syncTestContainerAddonsAction", ActionPlace.UNKNOWN, false)
        }
    }
}
