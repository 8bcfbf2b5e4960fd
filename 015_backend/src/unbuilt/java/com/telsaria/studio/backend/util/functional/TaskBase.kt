/*
 * Base for a task that runs an Either-returning operation with a progress indicator: subclasses
 * turn an input into the operation and implement execute, while callers register one callback per
 * side.
 */
package com.telsaria.studio.backend.util.functional

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

public abstract class TaskBase<in Left, in Right, in OperationInput>(
    public val project: Project?,
    public var progressIndicator: ProgressIndicator
) {
    /**
     * Reading this before operation() has set it throws UninitializedPropertyAccessException.
     */
    protected lateinit var operationToExecute: () -> Either<@UnsafeVariance Left, @UnsafeVariance Right>

    protected var onLeftCallback: (@UnsafeVariance Left) -> Any? = {}

    protected var onRightCallback: (@UnsafeVariance Right) -> Any? = {}

    public abstract fun convertInputOperation(operationInput: OperationInput): () -> Either<Left, Right>

    public abstract fun execute()

    /**
     * Replaces any earlier callback; only the latest is kept.
     */
    public fun onLeft(callBack: (Left) -> Unit) {
        onLeftCallback = callBack
    }

    public fun onRight(callBack: (Right) -> Unit) {
        onRightCallback = callBack
    }

    public fun operation(operationInput: OperationInput) {
        operationToExecute = convertInputOperation(operationInput)
    }
}
