/*
 * Models requests to the store API as a sealed hierarchy. Each request carries a URL, headers and
 * MIME types, and defines how a StoreApiResponse becomes its result. The JSON variants all decode
 * the response body through parseJsonResponse. The extension functions at the end pass a request
 * to an executor from StoreApiExecutorFactory, which authenticates by access token, by client and
 * secret, or not at all.
 */
package com.telsaria.studio.intellij.account.apiclient.request

import com.telsaria.studio.intellij.account.apiclient.request.executor.RequestExecutor
import com.telsaria.studio.intellij.account.apiclient.request.executor.StoreApiContentHelper
import com.telsaria.studio.intellij.account.apiclient.request.executor.StoreApiExecutorFactory
import com.telsaria.studio.intellij.account.apiclient.request.executor.StoreApiResponse
import com.telsaria.studio.intellij.account.apiclient.response.StoreApiResponseEntity
import com.telsaria.studio.intellij.account.auth.AccessTokenProvider

sealed class Request<R>(val url: String) {
    /**
     * Callers can add headers here before the request is executed.
     */
    val headers = mutableMapOf<String, String>()
    var operationName: String? = null
    open var dontLogBody: Boolean = false

    abstract fun extractResult(response: StoreApiResponse): R
    abstract val acceptMimeType: String?

    abstract class Get<R>(url: String, acceptMimeType: String? = null)
        : Request<R>(url) {
        override val acceptMimeType: String? = acceptMimeType

        companion object {
            /**
             * The reified type parameter supplies the Class for Json. Because this helper defaults
             * acceptMimeType to null, a request made through it has no accept type unless one is
             * given, while a Json built directly defaults to "application/json".
             */
            inline fun <reified R> json(url: String, acceptMimeType: String? = null): Get<R> =
                Json(url, R::class.java, acceptMimeType)
        }

        open class Json<R>(url: String,
                           private val clazz: Class<R>,
                           acceptMimeType: String? = "application/json")
            : Get<R>(url, acceptMimeType) {
            override fun extractResult(response: StoreApiResponse): R = parseJsonResponse(response, clazz)
        }
    }

    abstract class WithBody<R>(url: String) : Request<R>(url) {
        /**
         * A nullable body is allowed here, but Post narrows it to non-null.
         */
        abstract val body: String?
        abstract val bodyMimeType: String
    }

    abstract class Post<R>(url: String,
                           override val body: String,
                           override val bodyMimeType: String,
                           override val acceptMimeType: String?)
        : WithBody<R>(url) {
        companion object {
            /**
             * The body is serialized with StoreApiContentHelper.toJson, so the default "" is
             * serialized as a JSON value rather than sent as an empty body.
             */
            inline fun <reified T> json(url: String, body: Any = ""): Post<T> = Json(url, body, T::class.java)
            /**
             * The body is sent form-URL-encoded exactly as given, but the response is still parsed
             * as JSON.
             */
            inline fun <reified T> plain(url: String, body: String): Post<T> = ParamsEncoded(url, body, T::class.java)
        }

        open class Json<R>(url: String, body: Any, private val clazz: Class<R>)
            : Post<R>(url, StoreApiContentHelper.toJson(body), "application/json", "application/json") {
            override fun extractResult(response: StoreApiResponse): R = parseJsonResponse(response, clazz)
        }

        open class ParamsEncoded<R>(url: String, body: String, private val clazz: Class<R>)
            : Post<R>(url, body, "application/x-www-form-urlencoded", "application/json") {
            override fun extractResult(response: StoreApiResponse): R = parseJsonResponse(response, clazz)
        }
    }

    companion object {
        /**
         * The body is decoded into clazz inside readBody.
         */
        private fun <T> parseJsonResponse(response: StoreApiResponse, clazz: Class<T>): T {
            return response.readBody {
                StoreApiContentHelper.readJson(it, clazz)
            }
        }
    }
}

/**
 * The bound on R means results must be StoreApiResponseEntity subtypes.
 */
fun <R: StoreApiResponseEntity> Request<out R>.execute(accessTokenProvider: AccessTokenProvider): R {
    return StoreApiExecutorFactory.getInstance()
        .create(accessTokenProvider).execute(this)
}

fun <R: StoreApiResponseEntity> Request<out R>.execute(client: String, secret: CharArray): R {
    return StoreApiExecutorFactory.getInstance()
        .create(client, secret).execute(this)
}

fun <R: StoreApiResponseEntity> Request<out R>.execute(): R {
    return StoreApiExecutorFactory.getInstance()
        .create().execute(this)
}

/**
 * The executor gets the current access token plus a callback that refreshes the token through the
 * provider.
 */
fun StoreApiExecutorFactory.create(accessTokenProvider: AccessTokenProvider): RequestExecutor.WithTokenAuth {
    return create(accessTokenProvider.accessToken) { accessTokenProvider.doTokenRefresh() }
}
