/*
 * Base for tasks that hold one Either-producing operation plus one Left and one Right callback;
 * subclasses turn their input into that operation and define execute.
 */
package com.telsaria.studio.backend.util.functional

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

abstract class TaskBase<Left, Right, OperationInput>(
    val project: Project?,
    var progressIndicator: ProgressIndicator
) {

    /**
     * Set only by operation(), and reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var operationToExecute: () -> Either<Left, Right>

    protected var onLeftCallback: (Left) -> Any = {}
    protected var onRightCallback: (Right) -> Any = {}

    /**
     * Replaces the previous callback rather than adding another one.
     */
    fun onLeft(callBack: (Left) -> Unit) {
        this.onLeftCallback = callBack
    }

    fun onRight(callBack: (Right) -> Unit) {
        this.onRightCallback = callBack
    }

    abstract fun execute()

    abstract fun convertInputOperation(operationInput: OperationInput): () -> Either<Left, Right>

    fun operation(operationInput: OperationInput) {
        operationToExecute = convertInputOperation(operationInput)
    }
}
