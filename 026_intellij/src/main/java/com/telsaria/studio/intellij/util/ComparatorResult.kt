/*
 * Maps the sign of a comparison integer to one of three named outcomes.
 */
package com.telsaria.studio.intellij.util

enum class ComparatorResult {
    FIRST_IS_MORE,
    FIRST_IS_LESS,
    SAME;

    companion object {
        /**
         * Only the sign counts: 7 gives FIRST_IS_MORE, -2 gives FIRST_IS_LESS.
         */
        fun fromInt(value: Int): ComparatorResult {
            return when {
                value > 0 -> FIRST_IS_MORE
                value < 0 -> FIRST_IS_LESS
                else -> SAME
            }
        }
    }
}

fun Int.toComparatorResult() = ComparatorResult.fromInt(this)
