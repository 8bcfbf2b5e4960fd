package com.telsaria.studio.backend.util.functional

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

/**
 * Минимальная обертка для выполнения [operation] в фоновой задаче IntelliJ IDEA.
 * ВНИМАНИЕ: не прокидывает индикатор внутрь [operation].
 */
class DoAsyncTask(
        project: Project?,
        private val operation: () -> Either<*, *>,
        private val callbackOnUi: Boolean,
        private val callback: (Either<*, *>) -> Any?
): Task.Backgroundable(project, "NotVisible", true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {

    /**
     * operation always runs to completion. Cancellation is checked only afterwards, and a
     * cancelled result is dropped.
     */
    override fun run(indicator: ProgressIndicator) {
        // execute calculation, the result is delivered only if the process was not canceled
        val result = operation()

        invokeInCorrectThread(result, indicator)
    }

    /**
     * Wrap execution into UI thread if set callbackOnUi = true
     */
    private fun invokeInCorrectThread(
            result: Either<*, *>, indicator: ProgressIndicator
    ) = if (!indicator.isCanceled) {
        if (callbackOnUi) {
            // The callback runs later on the UI thread, and cancellation is not checked again
            // then.
            ApplicationManager.getApplication().invokeLater { callback(result) }
        } else {
            // Runs on the background thread.
            callback(result)
        }
    } else Unit

}
