/*
 * Array extensions that copy elements into a Guava immutable list or join them into HTML ordered
 * or unordered list markup.
 */
package com.telsaria.studio.backend.util

import com.google.common.collect.ImmutableList

fun <T> Array<out T>.toImmutableList(): List<T> = ImmutableList.copyOf(this)

/**
 * With [a, b] this yields "<ol>\n<li>a</li>\n<li>b</li>\n</ol>"; an empty array still yields one
 * empty item.
 */
fun <T> Array<T>.toOrderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString(
        separator = "</li>\n<li>",
        prefix = "<ol>\n<li>",
        postfix = "</li>\n</ol>",
        transform = transform
    )

fun <T> Array<T>.toUnorderedHtmlList(transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString(
        separator = "</li>\n<li>",
        prefix = "<ul>\n<li>",
        postfix = "</li>\n</ul>",
        transform = transform
    )
