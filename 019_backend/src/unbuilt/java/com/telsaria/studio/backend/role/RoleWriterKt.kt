/*
 * Helpers that turn a flag into a wildcard set and turn text into concatenated Java string
 * literals.
 */
@file:JvmName("RoleWriterKt")

package com.telsaria.studio.backend.role

import com.intellij.openapi.util.text.StringUtil

/**
 * true gives the single wildcard "*", and false gives an empty set.
 */
fun Boolean.wildcardToAttrSet(): Set<String> {
    return if (this) {
        setOf("*")
    } else emptySet()
}

// Renders the text as concatenated string literals, one per line
fun String.splitOnLineBreaks(): String {
    // Only spaces and newlines are trimmed from the ends. For a\nb the result is "a\n"+, then a
    // line break, then "b".
    val lines = trim(' ', '\n').split("\n").map(StringUtil::escapeStringCharacters)
    val sb = StringBuilder()
    for ((i, line) in lines.withIndex()) {
        if (i == lines.lastIndex) {
            sb.append('"').append(line).append('"')
        } else {
            sb.append('"').append(line).append("\\n").append('"')
            sb.append("+\n")
        }
    }
    return sb.substring(0)
}
