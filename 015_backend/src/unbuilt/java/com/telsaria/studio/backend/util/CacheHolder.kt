/*
 * Memoizes values by name in this holder's user data, creating one Key per name on first use. The
 * factory runs only when nothing is stored, and a null result is stored as a sentinel so that it
 * is cached too.
 */
package com.telsaria.studio.backend.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import org.jetbrains.plugins.groovy.util.removeUserData

class CacheHolder : UserDataHolderBase() {

    companion object {
        // Sentinels: nothing cached yet / a cached null value
        private val NO_DATA = Any()
        private val NULL = Any()
    }

    private val keys: MutableMap<String, Key<Any>> = mutableMapOf()

    fun reset() {
        clearUserData()
    }

    fun <T> getValue(key: String, factory: () -> T?): T? {
        @Suppress("UNCHECKED_CAST")
        val rk = keys[key] ?: Key<Any>(key).also { keys[key] = it }
        val data = getUserData(rk) ?: NO_DATA
        if (data === NULL) return null

        @Suppress("UNCHECKED_CAST")
        if (data !== NO_DATA) return data as T

        val instance = factory()
        putUserData(rk, instance ?: NULL)
        return instance
    }

    fun reset(key: String) {
        // A name that was never requested has no key, so nothing is removed for it.
        keys[key]?.let { removeUserData(this, it) }
    }

}
