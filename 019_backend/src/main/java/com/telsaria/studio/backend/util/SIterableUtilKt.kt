/*
 * Iterable versions of the array helpers, plus builders that make enum sets backed by EnumSet and
 * a filter that collects elements of one type into an immutable list in iteration order.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList
import java.util.Collections
import java.util.EnumSet

fun <T: Any> Iterable<T>.toImmutableList(): List<T> =
    if (this is Collection) ImmutableList.copyOf(this) else ImmutableList.copyOf(this)

/**
 * The reified T supplies the class that EnumSet.noneOf needs; the result is a read-only view, so
 * adding to it throws UnsupportedOperationException.
 */
inline fun <reified T: Enum<T>> Iterable<T>.toSet(): Set<T> {
    val set = EnumSet.noneOf(T::class.java)
    this.forEach { set.add(it) }
    return Collections.unmodifiableSet(set)
}

inline fun <reified T: Enum<T>> Iterable<T>.toMutableSet(): Set<T> {
    val set = EnumSet.noneOf(T::class.java)
    this.forEach { set.add(it) }
    return set
}

/**
 * A null element fails the is T check, so it is skipped and never reaches the builder, which
 * rejects nulls.
 */
inline fun <reified T: Any> Iterable<Any>.filterIsInstanceImmutable(): List<T> =
    ImmutableList.builder<T>()
        .apply { this@filterIsInstanceImmutable.forEach { if (it is T) add(it) } }
        .build()

fun <T> Iterable<T>.toOrderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString(
        separator = "</li>\n<li>",
        prefix = "<ol>\n<li>",
        postfix = "</li>\n</ol>",
        transform = transform
    )

fun <T> Iterable<T>.toUnorderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString(
        separator = "</li>\n<li>",
        prefix = "<ul>\n<li>",
        postfix = "</li>\n</ul>",
        transform = transform
    )
