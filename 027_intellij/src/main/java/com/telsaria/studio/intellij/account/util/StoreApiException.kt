/*
 * Sealed root of the store API failures, so callers can match every subclass exhaustively.
 */
package com.telsaria.studio.intellij.account.util

sealed class StoreApiException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
