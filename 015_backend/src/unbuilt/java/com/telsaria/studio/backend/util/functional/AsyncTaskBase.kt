/*
 * Starts a task by passing the project, callbackOnUi flag, indicator and operationToExecute to
 * doAsync, then folding the Either into onLeftCallback or onRightCallback.
 */
package com.telsaria.studio.backend.util.functional

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

/**
 * callbackOnUi is a var, so setup code can change it before execute reads it.
 */
abstract class AsyncTaskBase<Left, Right, Input>(project: Project?, var callbackOnUi : Boolean,
                                                   progressIndicator: ProgressIndicator) :
        TaskBase<Left, Right, Input>(project, progressIndicator) {

    override fun execute() {
        doAsync(project,
                { either: Either<Left, Right> -> either.fold(onLeftCallback, onRightCallback)},
                callbackOnUi, progressIndicator, operationToExecute)
    }
}
