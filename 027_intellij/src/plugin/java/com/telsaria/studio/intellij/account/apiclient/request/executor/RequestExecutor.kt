/*
 * Sends HTTP requests to the store server through the platform's HttpRequests API and turns each
 * reply into the typed result of a Request. Each subclass builds a RequestBuilder with
 * createRequestBuilder, adds its headers and authorization in a tuner, then calls the shared
 * protected execute. That method writes any body, checks the status code, extracts the result and
 * checks it for an embedded error. Failures are mapped to exceptions, with InvalidTokenException
 * for rejected tokens and BadUserCredentialsException for rejected grants. WithTokenAuth keeps a
 * volatile token and retries once with a refreshed one when the server reports it invalid.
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
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.Base64
import com.intellij.util.ThrowableConvertor
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.RequestBuilder
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.net.HttpURLConnection
import java.nio.charset.Charset
import java.util.function.Supplier
import java.util.zip.GZIPInputStream

/**
 * Executes given [Request] and returns the readable response
 */
sealed class RequestExecutor {
    companion object {
        private val LOG: Logger = logger<RequestExecutor>()

        /**
         * Joins user and secret with a colon and Base64-encodes the bytes in the platform default
         * charset. For user "a" and secret "b" it encodes "a:b", and WithBasicAuth puts the result
         * after "Basic ".
         */
        fun encodeUserSecret(user: String, secret: String): String {
            return Base64.encode("$user:$secret".toByteArray(Charset.defaultCharset()))
        }
    }

    /**
     * With the default null indicator, no cancellation checks are made.
     */
    abstract fun <R> execute(request: Request<out R>, indicator: ProgressIndicator? = null): R

    protected fun createRequestBuilder(request: Request<*>): RequestBuilder {
        // Only Get and Post are mapped. Any other Request subtype fails with
        // UnsupportedOperationException before a connection is opened.
        val builder = when (request) {
            is Request.Get -> StoreServer.request(request.url)
            is Request.Post -> StoreServer.post(request.url, request.bodyMimeType)
            else -> throw UnsupportedOperationException("${request::class.java} is not supported")
        }

        // Turning off status-code exceptions leaves error replies to checkResponseCode, so it can
        // read and parse the error body. The connect timeout is 5000 ms.
        return builder
            .connectTimeout(5000)
            .userAgent("CUBA Studio")
            .throwStatusCodeException(false)
            .accept(request.acceptMimeType)
    }

    protected fun <R> execute(builder: RequestBuilder, request: Request<out R>, indicator: ProgressIndicator?): R {
        indicator?.checkCanceled()

        LOG.debug("Request: ${request.url} ${request.operationName} : Connecting")

        // Whatever the processor returns or throws is what connect returns or throws to the
        // caller.
        return builder.connect(HttpRequests.RequestProcessor {
            val connection = it.connection as HttpURLConnection

            if (request is Request.WithBody) {
                // When dontLogBody is set, the debug log shows a placeholder instead of the body.
                LOG.debug("Request: ${connection.requestMethod} ${connection.url} " +
                        "with body:\n" + (if (request.dontLogBody) "<hidden>" else request.body) + " : Connected"
                )

                // The body must be written before checkResponseCode reads the response code. A
                // null body writes nothing.
                request.body?.let { body ->
                    it.write(body)
                }
            } else {
                LOG.debug("Request: ${connection.requestMethod} ${connection.url} : Connected")
            }
            checkResponseCode(connection)
            indicator?.checkCanceled()
            // extractResult gets a wrapper that reads headers and body only when asked.
            val result = request.extractResult(createResponse(it, indicator))
            LOG.debug("Request: ${connection.requestMethod} ${connection.url} : Result extracted")
            // A reply below 400 can still carry an error field, so the extracted result is checked
            // as well.
            checkResponseError(result)
            result
        })
    }

    private fun checkResponseError(response: Any?) {
        // Only StoreApiResponseEntity results with a non-blank error throw, and any other result
        // passes through.
        if (response is StoreApiResponseEntity && !response.error.isNullOrBlank()) {
            // For the unknown case, error "x" with description "y" gives the message "x (y)", and
            // without a description just "x".
            throw when {
                response.isInvalidToken() -> InvalidTokenException()
                response.isInvalidGrant() -> BadUserCredentialsException()
                else -> UnknownStoreApiException(response.error + (response.error_description?.let { " ($it)" } ?: ""))
            }
        }
    }

    /**
     * readBody hands the converter a Reader obtained with the indicator, and handleBody hands it
     * the raw stream. Both close their stream when the converter returns.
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

    /**
     * A null content type gives false. A prefix match also accepts values such as
     * "application/json; charset=utf-8".
     */
    private fun isJsonContentType(connection: HttpURLConnection) =
            connection.contentType?.startsWith("application/json") == true

    private fun checkResponseCode(connection: HttpURLConnection) {
        if (connection.responseCode < 400) {
            return
        }

        val statusCode = "${connection.responseCode}"

        // A missing error stream gives an empty body. A gzip Content-Encoding is decompressed
        // before the text is read.
        val body = connection.errorStream?.let { stream ->
            (if (connection.contentEncoding == "gzip") GZIPInputStream(stream) else stream).reader().use { it.readText() }
        } ?: ""

        LOG.debug("Request: ${connection.requestMethod} ${connection.url} : Error $statusCode body:\n$body")

        // Only JSON replies are parsed, and a parse failure yields null just like a non-JSON
        // reply.
        val response = (if (isJsonContentType(connection)) getJsonError(body) else null).also {
            if (it == null) {
                LOG.debug("Request: ${connection.requestMethod} ${connection.url} : Unable to parse JSON error")
            }
        }

        // For 400, 402 and 403, a parsed token or grant error picks the matching exception, and
        // otherwise the raw body goes into StoreAuthenticationException. Other codes give
        // HttpStatusException, for example "500 - " followed by the parsed error or else the body.
        throw when (connection.responseCode) {
            400, 402, 403 -> {
                if (response == null) {
                    StoreAuthenticationException("Request response: $body")
                } else if (response.isInvalidToken()) {
                    InvalidTokenException()
                } else if (response.isInvalidGrant()) {
                    BadUserCredentialsException()
                } else {
                    StoreAuthenticationException("Request response: $body")
                }
            }
            // A 401 yields InvalidTokenException whatever the body says, which is what
            // WithTokenAuth catches to refresh.
            401 -> InvalidTokenException()
            else -> HttpRequests.HttpStatusException("$statusCode - ${response?.error ?: body}",
                    connection.responseCode, connection.url.toString())
        }
    }

    /**
     * Only StoreApiJsonException is turned into null. Other exceptions propagate.
     */
    private fun getJsonError(text: String): ErrorDescriptionResponse? {
        return try {
            StoreApiContentHelper.fromJson<ErrorDescriptionResponse>(text)
        } catch (e: StoreApiJsonException) {
            null
        }
    }

    /**
     * Sends only the request's own headers, with no Authorization header.
     */
    object WithNoAuth : RequestExecutor() {
        override fun <R> execute(request: Request<out R>, indicator: ProgressIndicator?): R {
            indicator?.checkCanceled()


            val builder = createRequestBuilder(request).tuner {
                request.headers.forEach { (key, value) -> it.addRequestProperty(key, value) }
            }
            return execute(builder, request, indicator)
        }
    }

    /**
     * The secret is kept as a CharArray and turned into a String on every request.
     */
    class WithBasicAuth(private val client: String, private val secret: CharArray) : RequestExecutor() {
        override fun <R> execute(request: Request<out R>, indicator: ProgressIndicator?): R {
            val builder = createRequestBuilder(request).tuner {
                request.headers.forEach { (key, value) -> it.addRequestProperty(key, value) }
                // addRequestProperty adds rather than replaces, so this header is added after any
                // headers the request carries.
                it.addRequestProperty("Authorization", "Basic ${encodeUserSecret(client, String(secret))}")
            }
            return execute(builder, request, indicator)
        }

    }

    class WithTokenAuth(
            token: String?,
            private val accessTokenRefresher: Supplier<String>
    ) : RequestExecutor() {
        /**
         * The field is volatile so that a refresh on one thread is seen by others. A null
         * constructor token makes the refresher run during construction.
         */
        @Volatile
        var token: String = token ?: accessTokenRefresher.get()

        override fun <R> execute(request: Request<out R>, indicator: ProgressIndicator?): R {
            indicator?.checkCanceled()
            val builder = createRequestBuilder(request).tuner {
                request.headers.forEach { (key, value) -> it.addRequestProperty(key, value) }
                // The tuner reads the token when the connection is made, not when the builder is
                // created.
                it.addRequestProperty("Authorization", "Bearer $token")
            }
            // InvalidTokenException can come from a 401, from a 400/402/403 token error, or from
            // an error embedded in a reply below 400.
            try {
                return execute(builder, request, indicator)
            } catch (e: InvalidTokenException) {
                // got invalid token - refresh it and retry
                token = accessTokenRefresher.get()
                // The retry is made once, through the same builder, whose tuner reads the refreshed
                // token. If the server rejects it again, the error goes to the caller.
                return execute(builder, request, indicator)
            }
        }
    }
}
