/*
 * Array counterparts of the Iterable helpers: an immutable Guava copy, and rendering as an ordered
 * or unordered HTML list.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList

// Extension functions for Array<T> type

fun <T> Array<out T>.toImmutableList(): List<T> = ImmutableList.copyOf(this)

fun <T> Array<T>.toOrderedHtmlList(transform: (T) -> CharSequence = { it.toString() }) =
        this.joinToString("</li>\n<li>", "<ol>\n<li>", "</li>\n</ol>", transform = transform)

/**
 * Items are inserted as given, joined by </li> and <li> across a line break.
 */
fun <T> Array<T>.toUnorderedHtmlList(transform: (T) -> CharSequence = { it.toString() }) =
        this.joinToString(separator = "</li>\n<li>", prefix = "<ul>\n<li>", postfix = "</li>\n</ul>", transform = transform)
