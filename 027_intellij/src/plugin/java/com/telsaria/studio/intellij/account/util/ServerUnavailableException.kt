/*
 * Store API failure with a fixed message saying the server is unavailable.
 */
package com.telsaria.studio.intellij.account.util

class ServerUnavailableException : StoreApiException("Server is unavailable")
