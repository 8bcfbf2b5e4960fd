/*
 * Sealed base for OAuth failures; subclasses must share this package and module.
 */
package com.telsaria.studio.intellij.account.util

sealed class OAuthException(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
