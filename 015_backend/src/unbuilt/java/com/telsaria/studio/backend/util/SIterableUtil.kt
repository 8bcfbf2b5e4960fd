/*
 * Converts any Iterable to Guava immutable lists, enum sets or HTML list markup. The enum
 * conversions reuse createEnumSet. toSet wraps the result read-only, while toMutableSet returns
 * the EnumSet itself typed as Set.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList
import java.util.Collections

fun <T> Iterable<T>.toImmutableList(): List<T> {
    // a smart-cast collection goes to the Collection overload of copyOf
    return if (this is Collection) ImmutableList.copyOf(this) else ImmutableList.copyOf(this)
}

inline fun <reified T : Enum<T>> Iterable<T>.toSet(): Set<T> {
    return Collections.unmodifiableSet(createEnumSet(iterator()))
}

inline fun <reified T : Enum<T>> Iterable<T>.toMutableSet(): Set<T> {
    return createEnumSet(iterator())
}

/**
 * Reified T lets the is-check run at runtime. Elements of other types, and nulls, are dropped.
 */
inline fun <reified T : Any> Iterable<*>.filterIsInstanceImmutable(): List<T> {
    val builder = ImmutableList.builder<T>()
    for (element in this) {
        if (element is T) {
            builder.add(element as T)
        }
    }
    return builder.build()
}

/**
 * Each item gets its own li inside ol, so [1, 2] gives "<ol>\n<li>1</li>\n<li>2</li>\n</ol>". An
 * empty iterable still yields one empty li.
 */
fun <T> Iterable<T>.toOrderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String {
    return joinToString(separator = "</li>\n<li>", prefix = "<ol>\n<li>", postfix = "</li>\n</ol>", transform = transform)
}

fun <T> Iterable<T>.toUnorderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String {
    return joinToString(separator = "</li>\n<li>", prefix = "<ul>\n<li>", postfix = "</li>\n</ul>", transform = transform)
}
