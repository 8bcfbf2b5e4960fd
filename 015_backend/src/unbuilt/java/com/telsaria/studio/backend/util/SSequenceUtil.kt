/*
 * Sequence counterparts of the Iterable converters, plus a filter that drops nulls and applies a
 * predicate in one pass, and flatMap variants for mappers that return a collection or an array.
 * The list, set and HTML functions walk the sequence once to build their result. filterNotNull,
 * flatCollection and flatArray return lazy sequences instead.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList
import java.util.Collections

fun <T> Sequence<T>.toImmutableList(): List<T> {
    return ImmutableList.copyOf(iterator())
}

inline fun <reified T : Enum<T>> Sequence<T>.toSet(): Set<T> {
    return Collections.unmodifiableSet(createEnumSet(iterator()))
}

inline fun <reified T : Enum<T>> Sequence<T>.toMutableSet(): Set<T> {
    return createEnumSet(iterator())
}

@Suppress("UNCHECKED_CAST")
inline fun <T : Any> Sequence<T?>.filterNotNull(crossinline predicate: (T) -> Boolean): Sequence<T> {
    // Nulls are rejected before the predicate runs, so the predicate only sees non-null T. The
    // unchecked cast holds because no null passes the filter.
    return filter { it != null && predicate(it) } as Sequence<T>
}

fun <T> Sequence<T>.toOrderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String {
    return joinToString(separator = "</li>\n<li>", prefix = "<ol>\n<li>", postfix = "</li>\n</ol>", transform = transform)
}

/**
 * Same shape as toOrderedHtmlList but with ul, so an empty sequence gives
 * "<ul>\n<li></li>\n</ul>".
 */
fun <T> Sequence<T>.toUnorderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String {
    return joinToString(separator = "</li>\n<li>", prefix = "<ul>\n<li>", postfix = "</li>\n</ul>", transform = transform)
}

inline fun <T, R> Sequence<T>.flatCollection(crossinline mapper: (T) -> Collection<R>): Sequence<R> {
    // Each mapped collection is viewed as a sequence for flatMap. The mapper runs only when
    // iteration reaches that outer element.
    return flatMap { mapper(it).asSequence() }
}

inline fun <T, R> Sequence<T>.flatArray(crossinline mapper: (T) -> Array<R>): Sequence<R> {
    return flatMap { mapper(it).asSequence() }
}
