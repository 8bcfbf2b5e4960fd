/*
 * Converts Store API payloads between JSON and objects through one shared Gson instance. Gson
 * parse or I/O failures are rethrown as StoreApiJsonException, so callers handle a single error
 * type whether they read from a string or a Reader, or write a request body.
 */
package com.telsaria.studio.intellij.account.apiclient.request.executor

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.telsaria.studio.intellij.account.util.StoreApiJsonException
import org.jetbrains.io.mandatory.NullCheckingFactory
import java.io.Reader
import kotlin.jvm.JvmStatic

object StoreApiContentHelper {
    const val URL_ENCODED = "application/x-www-form-urlencoded"
    const val JSON_MIME_TYPE = "application/json"

    /**
     * Built once with a fixed date pattern in which T and Z are literal characters, plus
     * NullCheckingFactory; every method here uses it.
     */
    private val gson: Gson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .registerTypeAdapterFactory(NullCheckingFactory.INSTANCE)
        .create()

    /**
     * Reified T lets Kotlin callers omit the Class argument.
     */
    inline fun <reified T> fromJson(string: String): T {
        return fromJson(string, T::class.java)
    }

    @JvmStatic
    fun <T> fromJson(string: String, clazz: Class<T>): T {
        try {
            return gson.fromJson(string, clazz)
        } catch (e: JsonParseException) {
            throw StoreApiJsonException("Can't parse Store response", e)
        }
    }

    @JvmStatic
    fun <T> readJson(reader: Reader, clazz: Class<T>): T {
        try {
            return gson.fromJson(reader, clazz)
        } catch (e: JsonParseException) {
            throw StoreApiJsonException("Can't parse Store response", e)
        }
    }

    @JvmStatic
    fun toJson(content: Any): String {
        try {
            return gson.toJson(content)
        } catch (e: JsonIOException) {
            throw StoreApiJsonException("Can't serialize Store request body", e)
        }
    }
}
