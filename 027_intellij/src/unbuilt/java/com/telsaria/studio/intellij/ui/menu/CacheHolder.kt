/*
 * Memoises factory results per string key in this holder's user data. A private NULL sentinel is
 * stored for null results so they are cached too, and NO_DATA is the lookup default that tells
 * "never computed" apart from a cached null.
 */
package com.telsaria.studio.intellij.ui.menu

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import org.jetbrains.plugins.groovy.util.removeUserData

class CacheHolder : UserDataHolderBase() {

    companion object {
        private val NO_DATA = Any()
        private val NULL = Any()
    }

    private val keys = mutableMapOf<String, Key<Any>>()

    fun reset() {
        clearUserData()
    }

    /**
     * The factory runs only on a miss; the cast is unchecked, so reusing a key with another type
     * fails at the caller.
     */
    fun <T> getValue(key: String, factory: () -> T?): T? {
        val k = keys.getOrPut(key) { Key.create<Any>(key) }
        val cached = k.get(this, NO_DATA)
        if (cached == NULL) return null
        if (cached == NO_DATA) {
            val new = factory()
            putUserData(k, new ?: NULL)
            return new
        }
        return cached as T
    }

    fun reset(key: String) {
        // Keys never used are ignored; the Key object stays in keys for reuse.
        keys[key]?.let { removeUserData(it) }
    }

}
