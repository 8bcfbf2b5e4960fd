package com.telsaria.studio.backend.md

/**
 * Message hardcoded in MenuItem caption.
 */
data class HardcodedMessage(val message: String) : MessageInfo() {
    /**
     * The prefix keeps hardcoded captions apart from keyed ones with the same text.
     */
    override val cacheKey: String = "Hardcoded Caption [$message]"
}
