/*
 * Task whose input already is the Either-returning operation, so conversion hands it back
 * unchanged.
 */
package com.telsaria.studio.backend.util.functional

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

class AsyncTask<Left, Right>(
    project: Project? = null,
    callbackOnUi: Boolean = true,
    progressIndicator: ProgressIndicator = EmptyProgressIndicator()
) : AsyncTaskBase<Left, Right, () -> Either<Left, Right>>(project, callbackOnUi, progressIndicator) {
    override fun convertInputOperation(operationInput: () -> Either<Left, Right>): () -> Either<Left, Right> {
        return operationInput
    }
}
