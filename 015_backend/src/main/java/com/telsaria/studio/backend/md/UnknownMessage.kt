/*
 * Single shared message descriptor whose fixed cache key is also its string form.
 */
package com.telsaria.studio.backend.md

object UnknownMessage : MessageInfo() {
    override val cacheKey: String = "UnknownCaption"
}
