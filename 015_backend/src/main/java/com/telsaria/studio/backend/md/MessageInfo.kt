/*
 * Sealed base for message descriptors whose string form is their cache key.
 */
package com.telsaria.studio.backend.md

sealed class MessageInfo {
    abstract val cacheKey: String

    override fun toString(): String {
        return cacheKey
    }
}
