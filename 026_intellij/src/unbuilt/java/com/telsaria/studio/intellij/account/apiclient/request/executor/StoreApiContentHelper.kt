/*
 * Holds one shared Gson instance and the MIME type constants used when building requests and
 * checking responses. Gson parse and IO failures are rethrown as StoreApiJsonException.
 * RequestExecutor relies on that type to tell an unparseable error body from a parsed one.
 */
package com.telsaria.studio.intellij.account.apiclient.request.executor

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.telsaria.studio.intellij.account.util.StoreApiJsonException
import org.jetbrains.io.mandatory.NullCheckingFactory
import java.io.Reader

object StoreApiContentHelper {
    const val URL_ENCODED = "application/x-www-form-urlencoded"
    const val JSON_MIME_TYPE = "application/json"

    /**
     * Dates use this pattern with a literal Z and no milliseconds, both when written and when
     * read.
     */
    private val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .registerTypeAdapterFactory(NullCheckingFactory.INSTANCE)
            .create()

    @JvmStatic
    fun <T> readJson(reader: Reader, clazz: Class<T>): T {
        try {
            return gson.fromJson(reader, clazz)
        } catch (e: JsonParseException) {
            // JsonSyntaxException and JsonIOException both extend JsonParseException, so malformed
            // and unreadable input both land here.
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

    /**
     * Passes the reified type's class to the Class-based overload, so errors are wrapped the same
     * way.
     */
    inline fun <reified T> fromJson(string: String): T = fromJson(string, T::class.java)

    @JvmStatic
    fun <T> fromJson(string: String, clazz: Class<T>): T {
        try {
            return gson.fromJson(string, clazz)
        } catch (e: JsonParseException) {
            throw StoreApiJsonException("Can't parse Store response", e)
        }
    }
}
