/*
 * Runs an operation on the calling thread under IntelliJ's modal progress dialog, in three forms
 * that differ in how failure reaches the caller.
 */
package com.telsaria.studio.backend.util.functional

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import org.jetbrains.annotations.Nls

/**
 * Any Exception thrown by the operation is caught by either and returned as Left; other Throwables
 * still propagate.
 */
public fun <R> executeSyncTask(
    @Nls progressTitle: String,
    project: Project? = null,
    canBeCanceled: Boolean = false,
    operation: () -> R
): Either<Exception, R> = either {
    ProgressManager.getInstance().runProcessWithProgressSynchronously(
        ThrowableComputable(operation),
        progressTitle,
        canBeCanceled,
        project
    )
}

/**
 * Returns the operation's result directly and lets its exceptions propagate to the caller.
 */
public fun <R> executeThrowableSyncTask(
    @Nls progressTitle: String,
    project: Project? = null,
    canBeCanceled: Boolean = false,
    operation: () -> R
): R = ProgressManager.getInstance().runProcessWithProgressSynchronously(
    ThrowableComputable(operation),
    progressTitle,
    canBeCanceled,
    project
)

/**
 * The operation reports failure through its own Either, but a thrown exception still propagates
 * rather than becoming Left.
 */
public fun <L, R> executeEitherSyncTask(
    @Nls progressTitle: String,
    project: Project? = null,
    canBeCanceled: Boolean = false,
    operation: () -> Either<L, R>
): Either<L, R> = ProgressManager.getInstance().runProcessWithProgressSynchronously(
    ThrowableComputable(operation),
    progressTitle,
    canBeCanceled,
    project
)
