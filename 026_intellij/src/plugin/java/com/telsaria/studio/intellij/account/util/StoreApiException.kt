/*
 * Sealed base for store API failures, with optional message and cause.
 */
package com.telsaria.studio.intellij.account.util

sealed class StoreApiException(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
