/*
 * Helpers that turn role data into attribute values and source-code string literals.
 */
package com.telsaria.studio.backend.role

import com.intellij.openapi.util.text.StringUtil

/**
 * True maps to the wildcard set {"*"}, false to an empty set.
 */
internal fun Boolean.wildcardToAttrSet(): Set<String> = if (this) setOf("*") else emptySet()

internal fun String.splitOnLineBreaks() : String {
    fun String.stringToStringLiteral(addSeparator: Boolean): String {
        val escapeStringCharacters = StringUtil.escapeStringCharacters(this)
        return if (addSeparator)
            "\"" + escapeStringCharacters + "\\n\""
        else
            "\"" + escapeStringCharacters + "\""
    }

    // Outer spaces and newlines are trimmed, each line becomes an escaped literal, and every line
    // except the last ends in \n, joined with +; "a\nb" gives "a\n"+ then "b" on the next line.
    return this
        .trim(' ', '\n')
        .split("\n")
        .let {
            it.mapIndexed { index, s ->
                if (index == it.lastIndex) s.stringToStringLiteral(false) else s.stringToStringLiteral(true)
            }
        }.joinToString( "+\n")
}
