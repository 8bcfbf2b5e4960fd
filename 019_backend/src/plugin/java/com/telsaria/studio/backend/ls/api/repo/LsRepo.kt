/*
 * Fetches trial and licence data over HTTP and returns each outcome as an Either, with the
 * exception on the left and the parsed response on the right. Remote takes all its addresses from
 * one LsApi. Every public call goes through request, which logs the URL and lets the caller adjust
 * the builder, usually via setup. It then connects and hands the open request to a processor that
 * parses the body, and any exception on that path becomes Left.
 */
package com.telsaria.studio.backend.ls.api.repo

import com.google.gson.Gson
import com.telsaria.studio.backend.sm.DeferredLogger
import com.telsaria.studio.backend.util.functional.Either
import com.telsaria.studio.backend.util.functional.Either.Left
import com.telsaria.studio.backend.util.functional.Either.Right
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

    override fun toString(): String

    class Remote(val api: LsApi,
                 private val gson: Gson = Gson()
    ) : LsRepo {

        companion object {
            private val subsLog = DeferredLogger(Logger.getInstance(Remote::class.java))
        }

        override fun checkTrialAvailable(lid: String): Either<Exception, CheckTrialAvailableResponse> {
            // Asks for JSON with the default 5000 ms timeout. The body is decoded as UTF-8 by
            // Gson, and use closes the stream afterwards.
            return request(api.getCheckTrialUrl(lid), { setup(it, mimeType = "application/json") }) { request ->
                request.inputStream.use {
                    gson.fromJson(InputStreamReader(it, StandardCharsets.UTF_8), CheckTrialAvailableResponse::class.java)
                }
            }
        }

        override fun activateStudioTrial(sid: String, lid: String): Either<Exception, LicenseInfoResponse> {
            // Relies on request's default builder setup, so the timeout is 5000 ms and no Accept
            // header is sent.
            return request(api.getActivateTrialUrl(sid, lid), requestProcessor = LICENSE_INFO_REQUEST_HANDLER)
        }

        override fun getLicenseInfo(sid: String, lid: String): Either<Exception, LicenseInfoResponse> {
            return request(api.getSubscriptionInfoUrl(sid, lid),
                    {
                        // License info gets a 15000 ms connect timeout instead of the 5000 ms
                        // default, and sends no Accept header.
                        setup(it, timeout = 15000)
                    },
                    LICENSE_INFO_REQUEST_HANDLER)
        }

        override fun getLicenseItems(sid: String): Either<Exception, LicenseItemsResponse> {
            return request(api.getSubscriptionItemsInfoUrl(sid), { setup(it, mimeType = "application/json") }, ::handleSubscriptionItems)
        }

        private fun <R : Any> request(url: String,
                                      setupBuilder: (RequestBuilder) -> RequestBuilder = { setup(it) },
                                      requestProcessor: (HttpRequests.Request) -> R
        ): Either<Exception, R> {
            // The try also wraps connect and the processor, so a status-code exception or a parse
            // error raised inside the lambda is returned here as Left.
            try {
                subsLog.log { it.debug("Requesting $url") }
                return LsServer.request(url)
                        .let(setupBuilder)
                        .connect { request ->
                            val r = requestProcessor(request)
                            subsLog.log { it.debug("Requested ${request.url}: $r") }
                            Right(r)
                        }
            } catch (e: Exception) {
                subsLog.log { it.debug("Request fail", e) }
                return Left(e)
            }
        }

        private fun setup(builder: RequestBuilder,
                          timeout: Int = 5000,
                          userAgent: String = "CUBA Studio",
                          throwStatusCodeException: Boolean = true,
                          mimeType: String? = null): RequestBuilder {
            // With throwStatusCodeException left at true, error status codes are raised as
            // exceptions that request turns into Left. An Accept header is added only when
            // mimeType is non-null; otherwise the builder passes through unchanged.
            return builder.connectTimeout(timeout)
                    .userAgent(userAgent)
                    .throwStatusCodeException(throwStatusCodeException)
                    .let { mimeType?.let { mimeType -> it.accept(mimeType) } ?: it }
        }

        override fun toString(): String {
            return "Remote LS repo with api: $api"
        }

    }

}
