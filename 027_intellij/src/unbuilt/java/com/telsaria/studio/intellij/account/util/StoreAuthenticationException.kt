/*
 * Store API failure that takes a message and an optional cause, which defaults to null.
 */
package com.telsaria.studio.intellij.account.util

class StoreAuthenticationException(message: String?, cause: Throwable? = null) : StoreApiException(message, cause)
