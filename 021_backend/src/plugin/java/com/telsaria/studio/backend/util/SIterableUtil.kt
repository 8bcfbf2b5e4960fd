/*
 * Extension helpers that copy an Iterable into Guava immutable lists or EnumSet-backed sets, or
 * render its items as an HTML list through joinToString. Each one reads the receiver once, in
 * iteration order.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList
import java.util.Collections
import java.util.EnumSet

fun <T> Iterable<T>.toImmutableList(): List<T> =
        if (this is Collection) ImmutableList.copyOf(this) else ImmutableList.copyOf(this)

/**
 * Duplicates collapse and the set iterates in enum ordinal order. The result is an unmodifiable
 * view, and a null element makes EnumSet.add throw.
 */
inline fun <reified T: Enum<T>> Iterable<T>.toSet(): Set<T> {
    val iterator = iterator()
    val enumSet = EnumSet.noneOf<T>(T::class.java)
    while (iterator.hasNext())
        enumSet.add(iterator.next())
    return Collections.unmodifiableSet(enumSet)
}

/**
 * Fills the set the same way as toSet, but returns the EnumSet itself without an unmodifiable
 * wrapper.
 */
inline fun <reified T: Enum<T>> Iterable<T>.toMutableSet(): Set<T> {
    val iterator = iterator()
    val enumSet = EnumSet.noneOf<T>(T::class.java)
    while (iterator.hasNext())
        enumSet.add(iterator.next())
    return enumSet
}

inline fun <reified T> Iterable<*>.filterIsInstanceImmutable(): List<T> {
    val builder = ImmutableList.builder<T>()
    for (t in this) {
        if (t is T) {
            builder.add(t)
        }
    }
    return builder.build()
}

/**
 * For example, listOf(1, 2) gives <ol>, <li>1</li>, <li>2</li> and </ol> on separate lines. An
 * empty receiver still yields one empty <li></li>.
 */
fun <T> Iterable<T>.toOrderedHtmlList(transform: (T) -> CharSequence = { it.toString() }) =
        this.joinToString("</li>\n<li>", "<ol>\n<li>", "</li>\n</ol>", transform = transform)

fun <T> Iterable<T>.toUnorderedHtmlList(transform: (T) -> CharSequence = { it.toString() }) =
        this.joinToString(separator = "</li>\n<li>", prefix = "<ul>\n<li>", postfix = "</li>\n</ul>", transform = transform)
