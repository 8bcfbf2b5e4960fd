package com.telsaria.studio.backend.util

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

/**
 * Задача с прогресс-баром, возвращающая результат [task].
 */
class ComputeWithProgressBarTask(
        project: Project?,
        title: String,
        canBeCancelled: Boolean,
        private val task: (ProgressIndicator) -> Any?
): Task.WithResult<Any, Exception>(project, title, canBeCancelled) {

    /**
     * Returns the value of task unchanged, null included. The indicator is passed on so task can
     * report progress.
     */
    override fun compute(indicator: ProgressIndicator): Any? {
        return task(indicator)
    }
}
