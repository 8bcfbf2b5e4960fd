/*
 * Turns each license-service call into an Either rather than a thrown exception. Remote gets the
 * URL from LsApi, configures an HttpRequests builder through the setup extension, and runs a
 * response processor inside connect. A successful processor result becomes Either.Right. Any
 * exception becomes Either.Left, including the one raised for an error status because
 * throwStatusCodeException defaults to true. The only state the calls share is the companion
 * logger.
 */
package com.telsaria.studio.backend.ls.api.repo

import com.google.gson.Gson
import com.telsaria.studio.backend.sm.LazyLogger
import com.telsaria.studio.backend.util.functional.Either
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.RequestBuilder
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

interface LsRepo {
    fun checkTrialAvailable(lid: String): Either<Exception, CheckTrialAvailableResponse>
    fun activateStudioTrial(sid: String, lid: String): Either<Exception, LicenseInfoResponse>
    fun getLicenseInfo(sid: String, lid: String): Either<Exception, LicenseInfoResponse>
    fun getLicenseItems(sid: String): Either<Exception, LicenseItemsResponse>

    class Remote(val api: LsApi, private val gson: Gson = Gson()): LsRepo {
        override fun checkTrialAvailable(lid: String): Either<Exception, CheckTrialAvailableResponse> {
            // Asks for JSON and parses the body as UTF-8 into CheckTrialAvailableResponse. Because
            // of use, the stream is closed even when Gson throws, and that exception still ends up
            // as Left.
            return request(api.getCheckTrialUrl(lid), { requestBuilder ->
                requestBuilder.setup(mimeType = "application/json")
            }) { request ->
                request.inputStream.use { inputStream ->
                    gson.fromJson(InputStreamReader(inputStream, StandardCharsets.UTF_8),
                            CheckTrialAvailableResponse::class.java)
                }
            }
        }

        override fun activateStudioTrial(sid: String, lid: String): Either<Exception, LicenseInfoResponse> {
            // Uses the default setup lambda: a 5000 ms connect timeout and no Accept header.
            return request(api.getActivateTrialUrl(sid, lid), requestProcessor = LICENSE_INFO_REQUEST_HANDLER)
        }

        override fun getLicenseInfo(sid: String, lid: String): Either<Exception, LicenseInfoResponse> {
            // This is the only call that raises the connect timeout, to 15000 ms instead of the
            // default 5000.
            return request(api.getSubscriptionInfoUrl(sid, lid), { requestBuilder -> requestBuilder.setup(timeout = 15000) },
                           LICENSE_INFO_REQUEST_HANDLER)
        }

        override fun getLicenseItems(sid: String): Either<Exception, LicenseItemsResponse> {
            return request(api.getSubscriptionItemsInfoUrl(sid),
                           { requestBuilder -> requestBuilder.setup(mimeType = "application/json")}, { handleSubscriptionItems(it) })
        }

        private fun <R: Any> request(url: String,
                                     setupBuilder: (RequestBuilder) -> RequestBuilder = { it.setup() },
                                     requestProcessor: (HttpRequests.Request) -> R): Either<Exception, R> {
            // The processor runs inside connect, which is inside this try. A parse error or a
            // status error therefore turns into Left just like a connection failure.
            return try {
                subsLog.log { debug("Requesting $url") }
                val builder: RequestBuilder = HttpRequests.request(url)
                setupBuilder(builder).connect { request ->
                    val response = requestProcessor(request)
                    subsLog.log { debug("Requested ${request.url}: $response") }
                    // The lambda's value is what connect returns, so Right is the result of the
                    // whole try expression.
                    Either.Right(response)
                }
            } catch (e: Exception) {
                subsLog.log { debug("Request fail", e) }
                Either.Left(e)
            }
        }

        // Every call passes through here. The Accept header is added only when mimeType is
        // non-null, so calls that leave it unset send none.
        private fun RequestBuilder.setup(timeout: Int = 5000,
                                         userAgent: String = "CUBA Studio",
                                         throwStatusCodeException: Boolean = true,
                                         mimeType: String? = null
        ): RequestBuilder {
            return connectTimeout(timeout).userAgent(userAgent).throwStatusCodeException(throwStatusCodeException)
                    .let { if (mimeType != null) it.accept(mimeType) else it }
        }

        companion object {
            private val subsLog = LazyLogger(Logger.getInstance(Remote::class.java))
        }

        override fun toString(): String {
            return "Remote LS repo with api: $api"
        }
    }
}
