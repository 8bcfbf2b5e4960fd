/*
 * Array extensions that copy into an immutable Guava list or join elements into HTML list markup.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList

fun <T> Array<out T>.toImmutableList(): List<T> = ImmutableList.copyOf(this)

/**
 * An empty array still yields one empty li item, because prefix and postfix are always written.
 */
inline fun <T> Array<out T>.toOrderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString(prefix = "<ol>\n<li>", separator = "</li>\n<li>", postfix = "</li>\n</ol>", transform = transform)

inline fun <T> Array<out T>.toUnorderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString(prefix = "<ul>\n<li>", separator = "</li>\n<li>", postfix = "</li>\n</ul>", transform = transform)
