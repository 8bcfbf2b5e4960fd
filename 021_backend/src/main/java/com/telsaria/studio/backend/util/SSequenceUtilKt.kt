/*
 * Extensions that collect a sequence into an immutable list or enum-keyed sets, filter out nulls
 * with a predicate, or join it into HTML list markup.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList
import java.util.Collections
import java.util.EnumSet

fun <T> Sequence<T>.toImmutableList(): List<T> {
    return ImmutableList.copyOf(iterator())
}

inline fun <reified T : Enum<T>> Sequence<T>.toSet(): Set<T> {
    // Reified T supplies the enum class that EnumSet needs at runtime.
    val res = EnumSet.noneOf(T::class.java)
    res.addAll(this)
    return Collections.unmodifiableSet(res)
}

inline fun <reified T : Enum<T>> Sequence<T>.toMutableSet(): MutableSet<T> {
    val res = EnumSet.noneOf(T::class.java)
    res.addAll(this)
    return res
}

// Drops nulls and the elements rejected by the predicate.
fun <T> Sequence<T?>.filterNotNull(predicate: (T) -> Boolean): Sequence<T> {
    // The cast holds because null elements never pass the filter.
    @Suppress("UNCHECKED_CAST")
    return this.filter { it != null && predicate(it) } as Sequence<T>
}

fun <T> Sequence<T>.toOrderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String {
    // Example: 1, 2 gives "<ol>\n<li>1</li>\n<li>2</li>\n</ol>", and an empty sequence still
    // yields one empty list item.
    return joinToString(
            separator = "</li>\n<li>",
            prefix = "<ol>\n<li>",
            postfix = "</li>\n</ol>",
            transform = transform
    )
}

fun <T> Sequence<T>.toUnorderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String {
    return joinToString(
            separator = "</li>\n<li>",
            prefix = "<ul>\n<li>",
            postfix = "</li>\n</ul>",
            transform = transform
    )
}
