package com.telsaria.studio.intellij.account.apiclient.request

import com.telsaria.studio.intellij.account.apiclient.request.executor.RequestExecutor
import com.telsaria.studio.intellij.account.apiclient.request.executor.StoreApiExecutorFactory
import com.telsaria.studio.intellij.account.apiclient.response.StoreApiResponseEntity
import com.telsaria.studio.intellij.account.auth.AccessTokenProvider

fun <R: StoreApiResponseEntity> Request<out R>.execute(accessTokenProvider: AccessTokenProvider): R {
    return StoreApiExecutorFactory.getInstance()
        .create(accessTokenProvider).execute(this)
}

/**
 * Uses a client id and secret instead of a token provider.
 */
fun <R: StoreApiResponseEntity> Request<out R>.execute(client: String, secret: CharArray): R {
    return StoreApiExecutorFactory.getInstance()
        .create(client, secret).execute(this)
}

/**
 * Uses an executor built with no credentials.
 */
fun <R: StoreApiResponseEntity> Request<out R>.execute(): R {
    return StoreApiExecutorFactory.getInstance()
        .create().execute(this)
}

/**
 * The access token is read once, when the executor is created. The refresh is passed as a lambda,
 * so doTokenRefresh runs only if the executor calls it.
 */
fun StoreApiExecutorFactory.create(accessTokenProvider: AccessTokenProvider): RequestExecutor.WithTokenAuth {
    return create(accessTokenProvider.accessToken) { accessTokenProvider.doTokenRefresh() }
}
