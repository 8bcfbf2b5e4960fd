/*
 * Describes store API calls as typed request objects that carry a URL, an optional Accept type,
 * extra headers and, for POST, a body already turned into text, and that turn the executor's
 * response into their result type R. GET requests have no body and POST requests do. Each concrete
 * subclass shown decodes the response body as JSON into a given class through parseJsonResponse.
 * The top-level execute extensions choose an executor from StoreApiExecutorFactory by credentials
 * and pass the request to it.
 */
package com.telsaria.studio.intellij.account.apiclient.request

import com.telsaria.studio.intellij.account.apiclient.request.executor.RequestExecutor
import com.telsaria.studio.intellij.account.apiclient.request.executor.StoreApiContentHelper
import com.telsaria.studio.intellij.account.apiclient.request.executor.StoreApiExecutorFactory
import com.telsaria.studio.intellij.account.apiclient.request.executor.StoreApiResponse
import com.telsaria.studio.intellij.account.apiclient.response.StoreApiResponseEntity
import com.telsaria.studio.intellij.account.auth.AccessTokenProvider
import com.intellij.util.ThrowableConvertor
import java.io.IOException
import java.io.Reader
import java.util.function.Supplier

sealed class Request<R>(
        val url: String
) {
    companion object {
        internal fun <T> parseJsonResponse(response: StoreApiResponse, clazz: Class<T>): T {
            // Reading goes through a converter handed to readBody, so the JSON is decoded straight
            // from the body's Reader into clazz, and an IOException raised while reading leaves
            // this method.
            return response.readBody(ThrowableConvertor<Reader, T, IOException> { reader -> StoreApiContentHelper.readJson(reader, clazz) })
        }
    }

    /**
     * Each concrete subclass shown here implements this by decoding JSON into the class it was
     * given.
     */
    abstract fun extractResult(response: StoreApiResponse): R

    /**
     * The base Get passes this through from its constructor. Get.Json and both Post subclasses use
     * application/json.
     */
    abstract val acceptMimeType: String?
    val headers = mutableMapOf<String, String>()

    var operationName: String? = null

    /**
     * It is open, so a subclass can change the default of false.
     */
    open var dontLogBody: Boolean = false

    abstract class WithBody<R>(url: String) : Request<R>(url) {
        abstract val bodyMimeType: String
        abstract val body: String?
    }

    // -----------------------------------------------------------------------------
    // GET REQUEST

    abstract class Get<R>(url: String, override val acceptMimeType: String? = null) : Request<R>(url) {
        companion object {
            /**
             * R is reified, so the class object comes from the type argument. This passes null
             * explicitly, so Json's own application/json default is not used: Get.json<Foo>(url)
             * has a null acceptMimeType.
             */
            inline fun <reified R> json(url: String, acceptMimeType: String? = null): Get<R> = Json(url, R::class.java, acceptMimeType)
        }

        open class Json<R>(url: String,
                           private val clazz: Class<R>,
                           acceptMimeType: String? = "application/json") : Get<R>(url, acceptMimeType) {
            override fun extractResult(response: StoreApiResponse): R = parseJsonResponse(response, clazz)
        }
    }

    // -----------------------------------------------------------------------------
    // POST REQUEST

    abstract class Post<R>(url: String,
                           override val body: String,
                           override val bodyMimeType: String,
                           override val acceptMimeType: String?) : WithBody<R>(url) {
        companion object {
            /**
             * The body is serialized by toJson when Json is built, so the stored body is fixed
             * text from then on.
             */
            inline fun <reified T> json(url: String, body: Any = ""): Post<T> = Json(url, body, T::class.java)
            /**
             * The body is sent as form-encoded text exactly as given, but the response is still
             * parsed as JSON into T.
             */
            inline fun <reified T> plain(url: String, body: String): Post<T> = ParamsEncoded(url, body, T::class.java)
        }

        open class Json<R>(url: String, body: Any, private val clazz: Class<R>)
            : Post<R>(url, body.let { StoreApiContentHelper.toJson(it) }, "application/json", "application/json") {
            override fun extractResult(response: StoreApiResponse): R = parseJsonResponse(response, clazz)
        }

        open class ParamsEncoded<R>(url: String, body: String, private val clazz: Class<R>)
            : Post<R>(url, body, "application/x-www-form-urlencoded", "application/json") {
            override fun extractResult(response: StoreApiResponse): R = parseJsonResponse(response, clazz)
        }
    }
}

/**
 * The bound limits these overloads to entity result types, and out R lets a Request of any subtype
 * be passed. Each call creates a new executor.
 */
fun <R : StoreApiResponseEntity> Request<out R>.execute(accessTokenProvider: AccessTokenProvider): R {
    return StoreApiExecutorFactory.instance.create(accessTokenProvider).execute(this)
}

/**
 * The executor is built from a client value and a secret given as a CharArray.
 */
fun <R : StoreApiResponseEntity> Request<out R>.execute(client: String, secret: CharArray): R {
    return StoreApiExecutorFactory.instance.create(client, secret).execute(this)
}

/**
 * The executor is created with no credentials.
 */
fun <R : StoreApiResponseEntity> Request<out R>.execute(): R {
    return StoreApiExecutorFactory.instance.create().execute(this)
}

// Token-authenticated executor that asks the provider for a fresh token when needed
fun StoreApiExecutorFactory.create(accessTokenProvider: AccessTokenProvider): RequestExecutor.WithTokenAuth {
    // The token is read once, when the executor is created. Refreshing is deferred to the
    // Supplier, which calls the provider each time it is invoked.
    return create(accessTokenProvider.accessToken, Supplier { accessTokenProvider.doTokenRefresh() })
}
