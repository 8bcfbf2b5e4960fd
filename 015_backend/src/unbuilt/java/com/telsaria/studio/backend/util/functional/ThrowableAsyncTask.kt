/*
 * Adapts a plain operation that may throw to AsyncTaskBase, which works with operations returning
 * Either, by wrapping each one in either with Exception as the error type.
 */
package com.telsaria.studio.backend.util.functional

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

class ThrowableAsyncTask<R>(
    project: Project? = null,
    callbackOnUi: Boolean = true,
    progressIndicator: ProgressIndicator = EmptyProgressIndicator()
) : AsyncTaskBase<Exception, R, () -> R>(project, callbackOnUi, progressIndicator) {

    /**
     * Returns a new lambda instead of running operationInput here, so the work runs only when the
     * base class invokes it.
     */
    override fun convertInputOperation(operationInput: () -> R): () -> Either<Exception, R> =
        { either { operationInput() } }

}
