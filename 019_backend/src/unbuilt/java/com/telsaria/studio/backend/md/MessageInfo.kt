/*
 * Sealed message kinds identified by a cache key, which toString also returns.
 */
package com.telsaria.studio.backend.md

sealed class MessageInfo {
    abstract fun getCacheKey(): String

    override fun toString(): String = getCacheKey();
}
