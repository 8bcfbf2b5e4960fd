/*
 * Abstracts a Store response: header lookup by name, and body access through a converter fed
 * either a Reader or a raw InputStream.
 */
package com.telsaria.studio.intellij.account.apiclient.request.executor

import com.intellij.util.ThrowableConvertor
import java.io.IOException
import java.io.InputStream
import java.io.Reader

interface StoreApiResponse {

    fun findHeader(headerName: String): String?

    fun <T> readBody(converter: ThrowableConvertor<Reader, T, IOException>): T

    fun <T> handleBody(converter: ThrowableConvertor<InputStream, T, IOException>): T

}
