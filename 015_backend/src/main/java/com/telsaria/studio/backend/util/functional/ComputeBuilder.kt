/*
 * Holds two functions, one per side, each mapping a left or right value to the common result type
 * T.
 */
package com.telsaria.studio.backend.util.functional

class ComputeBuilder<L, R, T> {
    internal lateinit var left: (t: L) -> T
    internal lateinit var right: (t: R) -> T

    fun left(operation: (t: L) -> T) {
        left = operation
    }

    fun right(operation: (t: R) -> T) {
        right = operation
    }
}
