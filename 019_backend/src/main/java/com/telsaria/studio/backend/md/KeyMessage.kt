package com.telsaria.studio.backend.md

/**
 * Message loaded by key from msgPack or default message pack
 */
data class KeyMessage(val key: String, val messagePack: MessagePack) : MessageInfo() {
    /**
     * Includes the pack's toString, so different packs must print differently.
     */
    override val cacheKey: String = "Keyed Caption [$key of $messagePack]"
}
