package com.telsaria.studio.backend.md

/**
 * Pack meaning all main packs; its toString feeds KeyMessage cache keys.
 */
object MainMessagePack : MessagePack() {
    override fun toString(): String = "Main Message Pack"
}
