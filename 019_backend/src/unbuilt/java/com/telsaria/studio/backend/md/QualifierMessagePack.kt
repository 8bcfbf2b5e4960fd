/*
 * Message pack identified by a package name; equality and toString use it.
 */
package com.telsaria.studio.backend.md

data class QualifierMessagePack(val packageName: String) : MessagePack() {
    override fun toString(): String = packageName
}
