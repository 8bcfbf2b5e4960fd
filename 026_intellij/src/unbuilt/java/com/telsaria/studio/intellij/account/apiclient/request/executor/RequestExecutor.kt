/*
 * Sends Store API requests over HttpRequests and turns HTTP and API errors into typed exceptions.
 * Each subclass builds a RequestBuilder through createRequestBuilder and adds the request's
 * headers, plus Basic or Bearer authorization where it applies. All three then pass that builder
 * to the shared execute. That method writes any body and throws from checkResponseCode on status
 * 400 or above. It then lets the request extract its result from a StoreApiResponse view, and
 * finally throws if the result carries an API error field.
 */
package com.telsaria.studio.intellij.account.apiclient.request.executor

import com.telsaria.studio.intellij.account.apiclient.request.Request
import com.telsaria.studio.intellij.account.apiclient.response.ErrorDescriptionResponse
import com.telsaria.studio.intellij.account.apiclient.response.StoreApiResponseEntity
import com.telsaria.studio.intellij.account.util.BadUserCredentialsException
import com.telsaria.studio.intellij.account.util.InvalidTokenException
import com.telsaria.studio.intellij.account.util.StoreApiJsonException
import com.telsaria.studio.intellij.account.util.StoreAuthenticationException
import com.telsaria.studio.intellij.account.util.UnknownStoreApiException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.Base64
import com.intellij.util.ThrowableConvertor
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.HttpRequests.HttpStatusException
import com.intellij.util.io.RequestBuilder
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.net.HttpURLConnection
import java.nio.charset.Charset
import java.util.function.Supplier
import java.util.zip.GZIPInputStream

sealed class RequestExecutor {
    abstract fun <R> execute(request: Request<R>, indicator: ProgressIndicator? = null): R

    /**
     * Sends every request with a Basic header built from the client and secret, re-encoded on each
     * call.
     */
    class WithBasicAuth(
            private val client: String,
            private val secret: CharArray
    ): RequestExecutor() {
        override fun <R> execute(request: Request<R>, indicator: ProgressIndicator?): R =
            createRequestBuilder(request)
                    .tuner {
                        request.headers.forEach { name, value -> it.addRequestProperty(name, value) }
                        it.addRequestProperty("Authorization", "Basic ${encodeUserSecret(client, String(secret))}") }
                    .let { execute(it, request, indicator) }
    }

    class WithTokenAuth(
            token: String?,
            private val accessTokenRefresher: Supplier<String>
    ): RequestExecutor() {
        /**
         * Volatile because a failed call can replace the token while other threads read it in
         * their tuners.
         */
        @Volatile
        var token: String = token ?: accessTokenRefresher.get()

        override fun <R> execute(request: Request<R>, indicator: ProgressIndicator?): R {
            indicator?.checkCanceled()
            val builder = createRequestBuilder(request)
                    .tuner {
                        request.headers.forEach { name, value -> it.addRequestProperty(name, value) }
                        it.addRequestProperty("Authorization", "Bearer $token")
                    }
            return try {
                execute(builder, request, indicator)
            } catch (invalidTokenException: InvalidTokenException) {
                // Refresh the token and retry
                token = accessTokenRefresher.get()
                // The retry is made once, through the same builder, whose tuner reads the refreshed
                // token. If the server rejects it again, the error goes to the caller.
                execute(builder, request, indicator)
            }
        }
    }

    /**
     * Stateless singleton that adds only the request's own headers.
     */
    object WithNoAuth: RequestExecutor() {
        override fun <R> execute(request: Request<R>, indicator: ProgressIndicator?): R {
            indicator?.checkCanceled()
            return createRequestBuilder(request)
                    .tuner { request.headers.forEach { name, value -> it.addRequestProperty(name, value) } }
                    .let { execute(it, request, indicator) }
        }
    }

    /**
     * Status exceptions are turned off so checkResponseCode can map error statuses to its own
     * exceptions. The connect timeout is 5000 ms, and the Accept header comes from the request.
     */
    protected fun createRequestBuilder(request: Request<*>): RequestBuilder {
        return when (request) {
            is Request.Get -> HttpRequests.request(request.url)
            is Request.Post -> HttpRequests.post(request.url, request.bodyMimeType)
            else -> throw UnsupportedOperationException("${request.javaClass} is not supported")
        }.connectTimeout(5000)
                .userAgent("CUBA Studio")
                .throwStatusCodeException(false)
                .accept(request.acceptMimeType)
    }

    /**
     * Shared final step for all subclasses; every exception from the status or result checks
     * reaches the caller.
     */
    protected fun <R> execute(
            requestBuilder: RequestBuilder,
            request: Request<R>,
            indicator: ProgressIndicator?
    ): R {
        indicator?.checkCanceled()
        LOG.debug("Request: ${request.url} ${request.operationName} : Connecting")
        return requestBuilder.connect {
            val con = it.connection as HttpURLConnection
            // Log body
            if (request is Request.WithBody) {
                LOG.debug("Request: ${con.requestMethod} ${con.url} with body:\n${if (request.dontLogBody) "<hidden>" else request.body} : Connected")
                // The body must be written before checkResponseCode, because reading the response
                // code sends the request and ends the output phase.
                request.body?.let(it::write)
            } else {
                LOG.debug("Request: ${con.requestMethod} ${con.url} : Connected")
            }

            checkResponseCode(con)

            indicator?.checkCanceled()
            // The indicator is passed on so the reader made in createResponse can honour
            // cancellation while the body is read.
            val result = request.extractResult(createResponse(it, indicator))
            LOG.debug("Request: ${con.requestMethod} ${con.url} : Result extracted")
            checkResponseError(result)
            result
        }
    }

    /**
     * Catches errors that arrive in a parsed body rather than in the status. With error "x" and
     * description "y" the message is "x (y)"; with no description it is just "x".
     */
    private fun checkResponseError(response: Any) {
        if (response is StoreApiResponseEntity &&
            response.error != null &&
            !response.error.isNullOrBlank()) {
            throw when {
                // InvalidTokenException here also sets off the single refresh-and-retry in
                // WithTokenAuth.
                response.isInvalidToken -> InvalidTokenException()
                response.isInvalidGrant -> BadUserCredentialsException()
                else -> UnknownStoreApiException("${response.error}${response.error_description
                    ?.let { " ($it)" }.orEmpty()}")
            }
        }
    }

    /**
     * Each read method closes its stream or reader once the converter returns.
     */
    private fun createResponse(request: HttpRequests.Request, indicator: ProgressIndicator?): StoreApiResponse {
        return object : StoreApiResponse {

            override fun findHeader(headerName: String): String? {
                return request.connection.getHeaderField(headerName)
            }

            override fun <T> readBody(converter: ThrowableConvertor<Reader, T, IOException>): T {
                return request.getReader(indicator).use {
                    converter.convert(it)
                }
            }

            override fun <T> handleBody(converter: ThrowableConvertor<InputStream, T, IOException>): T {
                return request.inputStream.use {
                    converter.convert(it)
                }
            }
        }
    }

    private fun isJsonContentType(connection: HttpURLConnection): Boolean {
        val contentType = connection.contentType
        // A prefix match, so "application/json; charset=utf-8" also counts as JSON.
        return contentType != null && contentType.startsWith(StoreApiContentHelper.JSON_MIME_TYPE)
    }

    /**
     * Statuses below 400 pass with no effect. The error body is read once and logged, then parsed
     * as JSON only when the content type says so.
     */
    private fun checkResponseCode(connection: HttpURLConnection) {
        if (connection.responseCode < 400) return

        val code = "${connection.responseCode}"
        val rawText = getErrorText(connection)

        LOG.debug("Request: ${connection.requestMethod} ${connection.url} : Error $code body:\n$rawText")

        val error = if (isJsonContentType(connection)) getJsonError(rawText) else null
        if (error == null)
            LOG.debug("Request: ${connection.requestMethod} ${connection.url} : Unable to parse JSON error")

        throw when (connection.responseCode) {
            // Without a parsed JSON error these statuses always give StoreAuthenticationException
            // with the raw body.
            400, 402, 403 -> when {
                error == null -> StoreAuthenticationException("Request response: $rawText")
                error.isInvalidToken -> InvalidTokenException()
                error.isInvalidGrant -> BadUserCredentialsException()
                else -> StoreAuthenticationException("Request response: $rawText")
            }
            // 401 always counts as an invalid token, whatever the body holds.
            401 -> InvalidTokenException()
            else -> HttpStatusException("$code - ${error?.error ?: rawText}", connection.responseCode, connection.url.toString())
        }
    }

    /**
     * Returns null on a parse failure so checkResponseCode can fall back to the raw text.
     */
    private fun getJsonError(text: String): ErrorDescriptionResponse? {
        return try {
            StoreApiContentHelper.fromJson(text, ErrorDescriptionResponse::class.java)
        } catch (e: StoreApiJsonException) {
            null
        }
    }

    /**
     * Returns an empty string when there is no error stream. Gzip-encoded bodies are decompressed,
     * and Kotlin's reader() decodes the text as UTF-8.
     */
    private fun getErrorText(connection: HttpURLConnection): String {
        val errorStream = connection.errorStream
                ?: return ""
        return (if (connection.contentEncoding == "gzip") {
            GZIPInputStream(errorStream)
        } else {
            errorStream
        }).reader().use { it.readText() }
    }

    companion object {
        private val LOG = Logger.getInstance(RequestExecutor::class.java)

        /**
         * Joins user and secret as "user:secret", encodes it in the platform default charset, and
         * Base64-encodes it for the Basic header.
         */
        fun encodeUserSecret(user: String, secret: String)
                = Base64.encode("$user:$secret".toByteArray(Charset.defaultCharset()))
    }
}
