/*
 * Store API failure that carries only a message, with its cause always null.
 */
package com.telsaria.studio.intellij.account.util

class UnknownStoreApiException(message: String?) : StoreApiException(message, null)
