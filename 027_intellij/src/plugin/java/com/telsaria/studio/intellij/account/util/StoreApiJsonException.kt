/*
 * Store API failure that passes both its message and its cause up unchanged.
 */
package com.telsaria.studio.intellij.account.util

class StoreApiJsonException(message: String?, cause: Throwable?) : StoreApiException(message, cause)
