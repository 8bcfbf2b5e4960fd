/*
 * Async task for operations that return a plain value: convertInputOperation wraps each one in
 * either, so a thrown Exception becomes a Left instead of escaping.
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

    override fun convertInputOperation(operationInput: () -> R): () -> Either<Exception, R> {
        return { either(operationInput) }
    }
}
