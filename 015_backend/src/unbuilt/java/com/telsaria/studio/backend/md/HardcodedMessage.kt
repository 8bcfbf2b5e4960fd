package com.telsaria.studio.backend.md

/**
 * Caption text used verbatim; its cache key embeds the text.
 */
class HardcodedMessage(val message: String) : MessageInfo() {
    override val cacheKey: String = "Hardcoded Caption [$message]"
}
