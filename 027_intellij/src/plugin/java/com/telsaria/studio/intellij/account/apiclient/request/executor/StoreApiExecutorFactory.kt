/*
 * Declares how callers get request executors for three auth modes: token, basic client and secret,
 * or none. The implementation is looked up as an IntelliJ service.
 */
package com.telsaria.studio.intellij.account.apiclient.request.executor

import com.telsaria.studio.intellij.account.apiclient.request.executor.RequestExecutor.WithBasicAuth
import com.telsaria.studio.intellij.account.apiclient.request.executor.RequestExecutor.WithNoAuth
import com.telsaria.studio.intellij.account.apiclient.request.executor.RequestExecutor.WithTokenAuth
import com.intellij.openapi.components.ServiceManager
import java.util.function.Supplier

interface StoreApiExecutorFactory {

    companion object {
        /**
         * Resolved once when the companion initializes, so the service must be registered by then.
         */
        val instance: StoreApiExecutorFactory = ServiceManager.getService(StoreApiExecutorFactory::class.java)
    }

    fun create(token: String?, refreshedTokenSupplier: Supplier<String>): WithTokenAuth

    fun create(client: String, secret: CharArray): WithBasicAuth

    fun create(): WithNoAuth

}
