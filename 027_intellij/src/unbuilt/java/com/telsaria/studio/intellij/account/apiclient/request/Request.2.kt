package com.telsaria.studio.intellij.account.apiclient.request

import com.telsaria.studio.intellij.account.apiclient.request.executor.RequestExecutor
import com.telsaria.studio.intellij.account.apiclient.request.executor.StoreApiExecutorFactory
import com.telsaria.studio.intellij.account.apiclient.response.StoreApiResponseEntity
import com.telsaria.studio.intellij.account.auth.AccessTokenProvider
import java.util.function.Supplier

fun <R : StoreApiResponseEntity> Request<out R>.execute(accessTokenProvider: AccessTokenProvider): R {
    return StoreApiExecutorFactory.getInstance().create(accessTokenProvider).execute(this)
}

fun <R : StoreApiResponseEntity> Request<out R>.execute(client: String, secret: CharArray): R {
    return StoreApiExecutorFactory.getInstance().create(client, secret).execute(this)
}

fun <R : StoreApiResponseEntity> Request<out R>.execute(): R {
    return StoreApiExecutorFactory.getInstance().create().execute(this)
}

// Token-authenticated executor that asks the provider for a fresh token when needed
fun StoreApiExecutorFactory.create(accessTokenProvider: AccessTokenProvider): RequestExecutor.WithTokenAuth {
    // The current token is read once, when the executor is created. doTokenRefresh runs only when
    // the executor invokes the supplier.
    return create(accessTokenProvider.accessToken, Supplier { accessTokenProvider.doTokenRefresh() })
}
