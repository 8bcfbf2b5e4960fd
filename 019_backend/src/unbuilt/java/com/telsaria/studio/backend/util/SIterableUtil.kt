/*
 * Iterable extensions that collect into immutable Guava lists, enum sets built through EnumSet,
 * type-filtered lists or HTML list markup; enum results follow declaration order and drop
 * duplicates.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList
import java.util.Collections
import java.util.EnumSet

fun <T> Iterable<T>.toImmutableList(): List<T> =
    if (this is Collection) ImmutableList.copyOf(this) else ImmutableList.copyOf(this)

inline fun <reified T : Enum<T>> Iterable<T>.toSet(): Set<T> =
    Collections.unmodifiableSet(EnumSet.noneOf(T::class.java).apply { this@toSet.forEach { add(it) } })

inline fun <reified T : Enum<T>> Iterable<T>.toMutableSet(): MutableSet<T> =
    EnumSet.noneOf(T::class.java).apply { this@toMutableSet.forEach { add(it) } }

inline fun <reified T> Iterable<Any>.filterIsInstanceImmutable(): List<T> =
    ImmutableList.builder<T>().apply { this@filterIsInstanceImmutable.forEach{ if (it is T) add(it) } }.build()

inline fun <T> Iterable<T>.toOrderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString(prefix = "<ol>\n<li>", separator = "</li>\n<li>", postfix = "</li>\n</ol>", transform = transform)

inline fun <T> Iterable<T>.toUnorderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString(prefix = "<ul>\n<li>", separator = "</li>\n<li>", postfix = "</li>\n</ul>", transform = transform)
