/*
 * Turns the exceptions from a failed run over repos into one RequestFail.
 */
@file:JvmName("LSRequestUtilsKt")

package com.telsaria.studio.backend.ls.api

import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.util.functional.Execution
import com.intellij.util.io.HttpRequests.HttpStatusException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Determines why connection is failed
 */
fun List<Execution<LsRepo, Exception>>.concludeRequestFail(): RequestFail {
    val exceptions = map { it.result }
    return when {
        // A single 403 wins, even if the other attempts timed out.
        exceptions.any { it.isHttpStatusException(403) } -> RequestFail.Code403
        // Timeout needs every exception to be a network failure, and an empty list also yields
        // Timeout because all() is true on empty.
        exceptions.all { it is SocketTimeoutException || it is UnknownHostException } -> RequestFail.Timeout
        else -> RequestFail.Unknown
    }
}

fun Exception.isHttpStatusException(code: Int) =
    this is HttpStatusException && statusCode == code
