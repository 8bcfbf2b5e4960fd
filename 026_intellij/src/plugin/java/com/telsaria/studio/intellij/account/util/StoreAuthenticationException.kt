/*
 * Store API authentication failure; a message must be passed (possibly null), cause optional.
 */
package com.telsaria.studio.intellij.account.util

class StoreAuthenticationException(
    message: String?, cause: Throwable? = null
) : StoreApiException(message, cause)
