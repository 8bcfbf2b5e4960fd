/*
 * Implements the executor factory by building each executor directly from its arguments, with no
 * caching or checks.
 */
package com.telsaria.studio.intellij.account.apiclient.request.executor.impl

import com.telsaria.studio.intellij.account.apiclient.request.executor.RequestExecutor.WithBasicAuth
import com.telsaria.studio.intellij.account.apiclient.request.executor.RequestExecutor.WithNoAuth
import com.telsaria.studio.intellij.account.apiclient.request.executor.RequestExecutor.WithTokenAuth
import com.telsaria.studio.intellij.account.apiclient.request.executor.StoreApiExecutorFactory
import java.util.function.Supplier

class StoreApiExecutorFactoryImpl : StoreApiExecutorFactory {

    /**
     * The token may be null, and refreshedTokenSupplier is passed through unchanged.
     */
    override fun create(token: String?, refreshedTokenSupplier: Supplier<String>): WithTokenAuth {
        return WithTokenAuth(token, refreshedTokenSupplier)
    }

    override fun create(client: String, secret: CharArray): WithBasicAuth {
        return WithBasicAuth(client, secret)
    }

    /**
     * WithNoAuth is returned without construction, so every call yields the same instance.
     */
    override fun create(): WithNoAuth {
        return WithNoAuth
    }

}
