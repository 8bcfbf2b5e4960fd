/*
 * Singleton MessageInfo whose cache key and toString are "UnknownCaption".
 */
package com.telsaria.studio.backend.md

object UnknownMessage : MessageInfo() {
    override fun getCacheKey() = "UnknownCaption"
}
