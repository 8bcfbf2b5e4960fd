/*
 * Memoizes values computed by factories under string names, storing them as user data on itself.
 * getValue fills a slot on its first request and later calls return the stored value, while reset
 * clears one or all slots so the next getValue recomputes.
 */
package com.telsaria.studio.backend.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import org.jetbrains.plugins.groovy.util.removeUserData

class CacheHolder: UserDataHolderBase() {

    private val keys = mutableMapOf<String, Key<*>>()


    fun reset() = clearUserData()

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: String, factory: () -> T?): T? {
        val keyObject = keys.getOrPut(key, { Key<T>(key) }) as Key<Any>

        val value = keyObject.get(this, NO_DATA)
        when (value) {
            NULL -> return null
            NO_DATA -> {
                val newValue = factory.invoke()
                // A null result is stored as NULL so that it is not computed again.
                this.putUserData(keyObject, newValue ?: NULL)
                return newValue
            }
            else -> return value as T?
        }
    }

    fun reset(key: String) {
        val keyObject = keys[key]
        if (keyObject != null) {
            removeUserData(keyObject)
        }
    }

    companion object {
        // Sentinels: NO_DATA marks a value not computed yet, NULL marks a cached null
        private val NO_DATA = Any()
        private val NULL = Any()
    }
}
