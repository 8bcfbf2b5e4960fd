/*
 * Message pack identified by a package name, which is also its string form.
 */
package com.telsaria.studio.backend.md

class QualifierMessagePack(
        val packageName: String
) : MessagePack() {
    override fun toString(): String {
        return packageName
    }
}
