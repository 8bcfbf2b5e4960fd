/*
 * Background helpers: doAsync runs an Either-producing operation in a background task and hands
 * the result to a callback. executeAsyncTask and executeThrowableAsyncTask build a task, apply the
 * caller's receiver lambda to it, then call execute. Callbacks go to the UI thread unless
 * callbackOnUi is false.
 */
package com.telsaria.studio.backend.util.functional

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

fun <Left, Right> doAsync(
    project: Project?,
    callback: (Either<Left, Right>) -> Unit,
    callbackOnUi: Boolean = true,
    progressIndicator: ProgressIndicator = EmptyProgressIndicator(),
    operation: () -> Either<Left, Right>
) {
    // The task gets a fixed title; the supplied indicator, by default an EmptyProgressIndicator,
    // is the one passed to run.
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(object: Task.Backgroundable(project, "NotVisible") {
        override fun run(indicator: ProgressIndicator) {
            val result = operation()

            // Cancellation is checked only after the operation finishes, so a cancelled run still
            // does the work but drops the result.
            if (!indicator.isCanceled) {
                if(callbackOnUi) {
                    // invokeLater defers the callback to the UI thread; in the other branch it
                    // runs on the background thread.
                    ApplicationManager.getApplication().invokeLater { callback(result) }
                } else {
                    callback(result)
                }
            }
        }
    }, progressIndicator)
}

fun <Left, Right> executeAsyncTask(
    project: Project? = null,
    callbackOnUi: Boolean = true,
    progressIndicator: ProgressIndicator = EmptyProgressIndicator(),
    setup: AsyncTask<Left, Right>.() -> Unit
) {
    // setup runs on the new task before execute, so all configuration must happen inside it.
    val task = AsyncTask<Left, Right>(project, callbackOnUi, progressIndicator).apply(setup)
    task.execute()
}

fun <R> executeThrowableAsyncTask(
    project: Project? = null,
    callbackOnUi: Boolean = true,
    progressIndicator: ProgressIndicator = EmptyProgressIndicator(),
    setup: ThrowableAsyncTask<R>.() -> Unit
) {
    val task = ThrowableAsyncTask<R>(project, callbackOnUi, progressIndicator).apply(setup)
    task.execute()
}
