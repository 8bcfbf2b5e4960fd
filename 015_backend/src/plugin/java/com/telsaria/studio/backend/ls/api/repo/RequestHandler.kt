/*
 * Reads the body of an IntelliJ HttpRequests response as UTF-8 and either returns it as text or
 * deserializes it with Gson; each helper closes the input stream through use once reading
 * finishes.
 */
package com.telsaria.studio.backend.ls.api.repo

import com.google.gson.Gson
import com.intellij.util.io.HttpRequests
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * Wraps the whole response body, unparsed, in a LicenseInfoResponse.
 */
val LICENSE_INFO_REQUEST_HANDLER: (HttpRequests.Request) -> LicenseInfoResponse = {
    LicenseInfoResponse(it.parseTextResponse())
}

inline fun <reified T : Any> HttpRequests.Request.parseJsonResponse(gson: Gson = Gson()): T? {
    val impl = this.inputStream.use { stream ->
        gson.fromJson(InputStreamReader(stream, StandardCharsets.UTF_8), T::class.java)
    }
    return impl
}

private fun HttpRequests.Request.parseTextResponse(): String {
    val text = this.inputStream.use { stream ->
        InputStreamReader(stream, StandardCharsets.UTF_8).readText()
    }
    return text
}

fun handleSubscriptionItems(request: HttpRequests.Request, gson: Gson = Gson()): LicenseItemsResponse {
    val items = request.inputStream.use { stream ->
        gson.fromJson(InputStreamReader(stream, StandardCharsets.UTF_8), LicenseItemsResponseImpl::class.java)
    }
    // A null result from Gson is replaced with the EMPTY response, so callers never receive null.
    return (items ?: LicenseItemsResponseImpl.EMPTY)
}
