/*
 * Singleton pack marker; caption loading expands it to all main packs.
 */
package com.telsaria.studio.backend.md

object MainMessagePack : MessagePack() {
    override fun toString(): String {
        return "Main Message Pack"
    }
}
