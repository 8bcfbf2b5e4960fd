/*
 * Declares a factory for store API request executors, one per auth mode: a token with a refresh
 * supplier, basic client credentials, or none. getInstance looks up the registered service.
 */
package com.telsaria.studio.intellij.account.apiclient.request.executor

import com.intellij.openapi.components.service

import java.util.function.Supplier

interface StoreApiExecutorFactory {

    fun create(token: String?, refreshedTokenSupplier: Supplier<String?>): RequestExecutor.WithTokenAuth

    fun create(client: String, secret: CharArray): RequestExecutor.WithBasicAuth

    fun create(): RequestExecutor.WithNoAuth

    companion object {
        fun getInstance(): StoreApiExecutorFactory {
            return service()
        }
    }
}
