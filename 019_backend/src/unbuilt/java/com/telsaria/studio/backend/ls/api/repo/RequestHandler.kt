/*
 * Reads HTTP response bodies as UTF-8, either as plain text wrapped in LicenseInfoResponse or
 * mapped through Gson into typed objects; each helper closes the response stream once it has been
 * read.
 */
package com.telsaria.studio.backend.ls.api.repo

import com.google.gson.Gson
import com.intellij.util.io.HttpRequests
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

val LICENSE_INFO_REQUEST_HANDLER: (HttpRequests.Request) -> LicenseInfoResponse = { request ->
    LicenseInfoResponse(parseTextResponse(request))
}

inline fun <reified T> parseJsonResponse(request: HttpRequests.Request, gson: Gson = Gson()): T {
    request.inputStream.use {
        return gson.fromJson(InputStreamReader(it, StandardCharsets.UTF_8), T::class.java)
    }
}

private fun parseTextResponse(request: HttpRequests.Request): String {
    request.inputStream.use {
        return InputStreamReader(it, StandardCharsets.UTF_8).readText()
    }
}

/**
 * Gson yields null for an empty body, so the EMPTY instance is returned instead of null.
 */
fun handleSubscriptionItems(request: HttpRequests.Request, gson: Gson = Gson()): LicenseItemsResponse {
    request.inputStream.use {
        return gson.fromJson(InputStreamReader(it, StandardCharsets.UTF_8), LicenseItemsResponseImpl::class.java)
                ?: LicenseItemsResponseImpl.EMPTY
    }
}
