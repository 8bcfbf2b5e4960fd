/*
 * Three blocking wrappers around ProgressManager.runProcessWithProgressSynchronously, which runs
 * the operation under a modal progress dialog and returns its value; they differ only in how
 * errors are handled.
 */
package com.telsaria.studio.backend.util.functional

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project

import org.jetbrains.annotations.Nls

fun <R> executeSyncTask(
        @Nls progressTitle: String,
        project: Project? = null,
        canBeCanceled: Boolean = false,
        operation: () -> R): Either<Exception, R> {
    // Any Exception thrown by the operation or by the progress call becomes a Left.
    return either {
        ProgressManager.getInstance()
                .runProcessWithProgressSynchronously(
                        operation, progressTitle, canBeCanceled, project)
    }
}

fun <R> executeThrowableSyncTask(
        @Nls progressTitle: String,
        project: Project? = null,
        canBeCanceled: Boolean = false,
        operation: () -> R): R {
    // Exceptions propagate to the caller unchanged.
    return ProgressManager.getInstance()
                .runProcessWithProgressSynchronously(
                        operation, progressTitle, canBeCanceled, project)
}

fun <L, R> executeEitherSyncTask(
        @Nls progressTitle: String,
        project: Project? = null,
        canBeCanceled: Boolean = false,
        operation: () -> Either<L, R>): Either<L, R> {
    // The operation's own Either is returned as it is, and thrown exceptions are not wrapped.
    return ProgressManager.getInstance()
            .runProcessWithProgressSynchronously(
                    operation, progressTitle, canBeCanceled, project)
}
