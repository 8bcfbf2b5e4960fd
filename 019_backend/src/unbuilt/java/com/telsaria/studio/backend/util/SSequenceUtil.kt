/*
 * Sequence extensions matching the Iterable ones: terminal collectors into immutable lists, enum
 * sets and HTML markup, plus lazy filtering and flattening steps that return new sequences.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList
import java.util.Collections
import java.util.EnumSet

/**
 * Consumes the sequence once through its iterator.
 */
fun <T> Sequence<T>.toImmutableList(): List<T> = ImmutableList.copyOf(iterator())

inline fun <reified T : Enum<T>> Sequence<T>.toSet(): Set<T> =
    Collections.unmodifiableSet(EnumSet.noneOf(T::class.java).apply { this@toSet.forEach { add(it) } })

inline fun <reified T : Enum<T>> Sequence<T>.toMutableSet(): MutableSet<T> =
    EnumSet.noneOf(T::class.java).apply { this@toMutableSet.forEach { add(it) } }

// Keeps only the non-null elements that match the predicate
fun <T : Any> Sequence<T?>.filterNotNull(predicate: (T) -> Boolean): Sequence<T> =
    filter { it != null && predicate(it) } as Sequence<T>

inline fun <T : Any> Sequence<T>.toOrderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString(prefix = "<ol>\n<li>", separator = "</li>\n<li>", postfix = "</li>\n</ol>", transform = transform)

inline fun <T : Any> Sequence<T>.toUnorderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString(prefix = "<ul>\n<li>", separator = "</li>\n<li>", postfix = "</li>\n</ul>", transform = transform)

/**
 * Each element's collection or array is walked lazily as the result is iterated, and mapper runs
 * once for each element reached.
 */
inline fun <T, R> Sequence<T>.flatCollection(mapper: (T) -> Collection<R>): Sequence<R> = flatMap { mapper(it).asSequence() }
inline fun <T, R> Sequence<T>.flatArray(mapper: (T) -> Array<R>): Sequence<R> = flatMap { mapper(it).asSequence() }
