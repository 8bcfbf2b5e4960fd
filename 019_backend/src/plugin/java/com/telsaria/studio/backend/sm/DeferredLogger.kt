package com.telsaria.studio.backend.sm

import com.intellij.openapi.diagnostic.Logger

/**
 * The licence client's log: the caller's block builds and writes its messages on the wrapped
 * logger only when it runs.
 */
class DeferredLogger(private val logger: Logger) {

    fun log(operation: (Logger) -> Unit) {
        operation(logger)
    }
}
