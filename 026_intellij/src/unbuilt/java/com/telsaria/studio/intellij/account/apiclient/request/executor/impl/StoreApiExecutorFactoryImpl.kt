/*
 * Implements the executor factory by building the RequestExecutor variant that matches each auth
 * mode, with no other logic.
 */
package com.telsaria.studio.intellij.account.apiclient.request.executor.impl

import com.telsaria.studio.intellij.account.apiclient.request.executor.RequestExecutor
import com.telsaria.studio.intellij.account.apiclient.request.executor.StoreApiExecutorFactory

import java.util.function.Supplier

class StoreApiExecutorFactoryImpl : StoreApiExecutorFactory {

    /**
     * The return type is inferred as WithTokenAuth, and both arguments are passed through
     * unchanged.
     */
    override fun create(token: String?, refreshedTokenSupplier: Supplier<String?>) =
            RequestExecutor.WithTokenAuth(token, refreshedTokenSupplier)

    override fun create(client: String, secret: CharArray): RequestExecutor.WithBasicAuth =
            RequestExecutor.WithBasicAuth(client, secret)

    /**
     * WithNoAuth is used as a value, not constructed, so every call returns that same single
     * instance.
     */
    override fun create(): RequestExecutor.WithNoAuth =
            RequestExecutor.WithNoAuth
}
