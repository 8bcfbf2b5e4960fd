package com.telsaria.studio.backend.md

/**
 * Caption looked up by key in a pack; cache key combines both.
 */
class KeyMessage(val key: String, val messagePack: MessagePack) : MessageInfo() {
    override val cacheKey: String = "Keyed Caption [$key of $messagePack]"
}
