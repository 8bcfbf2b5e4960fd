/*
 * Caches factory results per string key in IntelliJ user data. A null result is stored as a
 * marker, so that factory is not called again until its key or the whole holder is reset.
 */
package com.telsaria.studio.intellij.ui.menu

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import org.jetbrains.plugins.groovy.util.removeUserData

class CacheHolder : UserDataHolderBase() {

    companion object {
        // markers for "nothing cached yet" and "cached null"
        private val NO_DATA = Any()
        private val NULL = Any()
    }

    // lets keep keys to be able to reset stored data
    private val keys = mutableMapOf<String, Key<Any>>()

    fun reset() {
        // Clears stored values only; the name-to-Key map is kept, so the same keys are reused
        // afterwards.
        this.clearUserData()
    }

    fun <T> getValue(key: String, factory: () -> T?): T? {
        // Keys are remembered by name because each new Key is a separate slot; reusing one lets
        // later lookups and reset(key) find the stored value.
        val myKey = keys.getOrPut(key) { Key(key) }
        val data = myKey.get(this, NO_DATA)
        if (data == NULL) return null
        if (data != NO_DATA) {
            @Suppress("UNCHECKED_CAST")
            return data as T
        }
        val value = factory()
        this.putUserData(myKey, value ?: NULL)
        return value
    }

    fun reset(key: String) {
        // A name never passed to getValue has no Key, so nothing is removed.
        val myKey = keys[key]
        if (myKey != null) {
            this.removeUserData(myKey)
        }
    }

}
