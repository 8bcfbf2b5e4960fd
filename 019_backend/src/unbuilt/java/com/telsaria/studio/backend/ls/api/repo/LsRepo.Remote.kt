/*
 * Fetches trial and license data over HTTP and wraps each outcome in an Either, so callers get the
 * handler's result or the exception that stopped it. Every public call builds a URL from api,
 * configures the request through setup, and hands it with a response handler to request, which
 * connects, logs and returns Right, or catches any exception as Left.
 */
package com.telsaria.studio.backend.ls.api.repo

import com.google.gson.Gson
import com.telsaria.studio.backend.sm.SubsLogger
import com.telsaria.studio.backend.util.functional.Either
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.RequestBuilder
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

class Remote(val api: LsApi, private val gson: Gson = Gson()) : LsRepo {

    override fun checkTrialAvailable(lid: String): Either<Exception, CheckTrialAvailableResponse> {
        // Asks for JSON and decodes the body as UTF-8; use closes the stream even if parsing
        // fails, and a parse error becomes Left in request.
        return request(api.getCheckTrialUrl(lid), { setup(it, mimeType = "application/json") }) {
            it.inputStream.use { stream ->
                gson.fromJson(
                    InputStreamReader(stream, StandardCharsets.UTF_8),
                    CheckTrialAvailableResponse::class.java
                )
            }
        }
    }

    override fun activateStudioTrial(sid: String, lid: String): Either<Exception, LicenseInfoResponse> =
        request(api.getActivateTrialUrl(sid, lid), requestProcessor = LICENSE_INFO_REQUEST_HANDLER)

    override fun getLicenseInfo(sid: String, lid: String): Either<Exception, LicenseInfoResponse> =
        request(api.getSubscriptionInfoUrl(sid, lid), { setup(it, 15000) }, LICENSE_INFO_REQUEST_HANDLER)

    override fun getLicenseItems(sid: String): Either<Exception, LicenseItemsResponse> =
        request(api.getSubscriptionItemsInfoUrl(sid), { setup(it, mimeType = "application/json") },
            ::handleSubscriptionItems)

    private fun <R> request(
        url: String,
        setupBuilder: (RequestBuilder) -> RequestBuilder = { setup(it) },
        requestProcessor: (HttpRequests.Request) -> R
    ): Either<Exception, R> =
        try {
            subsLog.debug { logger -> logger.debug("Requesting $url") }

            // connect returns the lambda's value, so res is already Right; the cast below only
            // widens its type.
            val res = setupBuilder(HttpRequests.request(url)).connect { request ->
                requestProcessor(request)
                    .also { subsLog.debug { logger -> logger.debug("Requested ${request.url}: $it") } }
                    .let { Either.Right(it) }
            }

            @Suppress("UNCHECKED_CAST")
            res as Either<Exception, R>
        } catch (e: Exception) {
            // HTTP error statuses also land here, because setup enables throwStatusCodeException
            // by default.
            subsLog.debug { logger -> logger.debug("Request fail", e) }
            Either.Left(e)
        }


    private fun setup(requestBuilder: RequestBuilder,
                      timeout: Int = 5000,
                      userAgent: String? = "CUBA Studio",
                      throwStatusCodeException: Boolean = true,
                      mimeType: String? = null
    ) = requestBuilder
        .connectTimeout(timeout)
        .userAgent(userAgent)
        .throwStatusCodeException(throwStatusCodeException).let {
            // Without a mimeType no Accept header is sent.
            if (mimeType != null) it.accept(mimeType) else it
        }

    override fun toString(): String = "Remote LS repo with api: $api"

    companion object {
        private val subsLog = SubsLogger(Logger.getInstance(Remote::class.java))
    }
}
