/*
 * Runs a computation that yields an Either on a background thread and hands the result to a
 * callback. doAsync wraps the operation in a background task and passes the result either on the
 * UI thread through invokeLater or directly on the worker thread. AsyncTask takes input that is
 * already an Either-returning function. The execute helpers create a task, let the caller
 * configure it through a receiver lambda, then start it.
 */
package com.telsaria.studio.backend.util.functional

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

class AsyncTask<Left, Right>(project: Project? = null, callbackOnUi : Boolean = true, progressIndicator: ProgressIndicator = EmptyProgressIndicator())
    : AsyncTaskBase<Left, Right, () -> Either<Left, Right>>(project, callbackOnUi, progressIndicator) {


    /**
     * The input already has the shape doAsync expects, so it is returned unchanged.
     */
    override fun convertInputOperation(operationInput: () -> Either<Left, Right>): () -> Either<Left, Right> = operationInput
}

fun <Left, Right> doAsync(project: Project?,
                          callback: (either: Either<Left, Right>) -> Unit,
                          callbackOnUi: Boolean = true,
                          progressIndicator: ProgressIndicator = EmptyProgressIndicator(),
                          operation: () -> Either<Left, Right>) {
    val backTask = object : Task.Backgroundable(project, "NotVisible", true, null) {

        override fun run(indicator: ProgressIndicator) {
            val either = operation()
            // Cancellation is checked only after the operation returns, so a cancelled run still
            // computes in full, but its result is dropped and the callback never fires.
            if (!indicator.isCanceled) {
                if (callbackOnUi) {
                    ApplicationManager.getApplication().invokeLater {
                        callback(either)
                    }
                } else {
                    // Without the UI hop, the callback runs on the background worker thread.
                    callback(either)
                }
            }
        }

    }
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(backTask, progressIndicator)

}

fun <Left, Right> executeAsyncTask(project: Project?=null, callbackOnUi: Boolean = true, progressIndicator: ProgressIndicator = EmptyProgressIndicator(),
                         setup: AsyncTask<Left,Right>.() -> Unit) {
    val task = AsyncTask<Left, Right>(project, callbackOnUi, progressIndicator)
    // setup runs before execute, so whatever it configures on the task is in place when the task
    // starts.
    task.setup()
    task.execute()
}

fun <R> executeThrowableAsyncTask(project: Project?=null, callbackOnUi: Boolean = true, progressIndicator: ProgressIndicator = EmptyProgressIndicator(),
                         setup: ThrowableAsyncTask<R>.() -> Unit) {
    val task = ThrowableAsyncTask<R>(project, callbackOnUi, progressIndicator)
    task.setup()
    task.execute()
}
