/*
 * Reduces the failures of every tried repository to one RequestFail, checked in order: any 403,
 * then network errors only, otherwise Unknown.
 */
@file:JvmName("LSRequestUtilsKt")

package com.telsaria.studio.backend.ls.api

import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.util.functional.Execution
import com.intellij.util.io.HttpRequests
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun List<Execution<LsRepo, Exception>>.concludeRequestFail(): RequestFail {
    val exceptions = map { it.result }
    return when {
        exceptions.any { it.isHttpStatusException(403) } -> RequestFail.Code403
        // A timeout plus an unknown host gives Timeout, and a timeout plus a 500 gives Unknown; an
        // empty list gives Timeout.
        exceptions.all { it is SocketTimeoutException || it is UnknownHostException } -> RequestFail.Timeout
        else -> RequestFail.Unknown
    }
}

fun Exception.isHttpStatusException(code: Int): Boolean {
    return this is HttpRequests.HttpStatusException && this.statusCode == code
}
