/*
 * Runs a task and returns its value. On the UI dispatch thread it runs through ProgressManager as
 * a Task.WithResult, which shows progress and rethrows the task's exception to the caller.
 */
package com.telsaria.studio.backend.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

inline fun <T : Any?> computeWithProgressBarIfNeeded(project : Project?, title: String, canBeCancelled: Boolean, crossinline task: (indicator: ProgressIndicator?) -> T): T {
    val application = ApplicationManager.getApplication()
    return if (application.isDispatchThread) {
        ProgressManager.getInstance().run(object : Task.WithResult<T, Exception>(project, title, canBeCancelled) {
            @Throws(Exception::class)
            override fun compute(indicator: ProgressIndicator) = task(indicator)
        })
    } else {
        // Off the dispatch thread the task runs inline on the caller's thread with a null
        // indicator, so task must accept null.
        task(null)
    }
}
