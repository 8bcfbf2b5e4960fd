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
): Task.Modal(project, title, canBeCancelled) {
    // kotlin-compiler's Task.WithResult has neither a constructor nor compute, so the task keeps
    // compute's result itself.
    var result: Any? = null
        private set

    override fun run(indicator: ProgressIndicator) {
        result = compute(indicator)
    }

    /**
     * Returns the value of task unchanged, null included. The indicator is passed on so task can
     * report progress.
     */
    fun compute(indicator: ProgressIndicator): Any? {
        return task(indicator)
    }
}
