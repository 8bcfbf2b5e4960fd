/*
 * Runs a computation and returns its result, showing a progress window only when called on the UI
 * dispatch thread.
 */
package com.telsaria.studio.backend.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable

inline fun <reified T> computeWithProgressBarIfNeeded(
        project: Project?,
        title: String,
        canBeCancelled: Boolean,
        crossinline task: (ProgressIndicator?) -> T
): T {
    // On the dispatch thread the task runs synchronously under a progress window with the given
    // title, which keeps the UI responsive while the caller waits for T.
    return if (ApplicationManager.getApplication().isDispatchThread) {
        ProgressManager.getInstance().runProcessWithProgressSynchronously(object : ThrowableComputable<T, Exception> {
            override fun compute(): T {
                return task(ProgressManager.getInstance().progressIndicator)
            }
        }, title, canBeCancelled, project)
    } else {
        // Off the dispatch thread the task runs inline and receives a null indicator, so it must
        // handle null.
        task(null)
    }
}
