/*
 * Adapts TaskBase to background execution: execute passes operationToExecute to doAsync, then
 * routes the Either result to onLeftCallback or onRightCallback.
 */
package com.telsaria.studio.backend.util.functional

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

abstract class AsyncTaskBase<Left, Right, Input>(
    project: Project?,
    callbackOnUi: Boolean,
    progressIndicator: ProgressIndicator
): TaskBase<Left, Right, Input>(project, progressIndicator) {
    /**
     * Mutable, and read each time execute runs, so changing it after construction still takes
     * effect.
     */
    var callbackOnUi = callbackOnUi

    /**
     * Returns at once; a callback runs later, and not at all if the run is cancelled.
     */
    override fun execute() {
        doAsync(
            project = project,
            callback = {
                it.fold(
                    { left ->
                        onLeftCallback(left)
                    },
                    { right ->
                        onRightCallback(right)
                    }
                )
            },
            callbackOnUi = this.callbackOnUi,
            progressIndicator = progressIndicator,
            operation = operationToExecute
        )
    }
}
