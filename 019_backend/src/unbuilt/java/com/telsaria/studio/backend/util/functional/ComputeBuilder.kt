/*
 * Holds two handlers, one for L values and one for R values, each producing T.
 */
package com.telsaria.studio.backend.util.functional

class ComputeBuilder<L, R, T> {

    /**
     * Reading either handler before its setter runs throws UninitializedPropertyAccessException.
     */
    internal lateinit var left: (L) -> T
    internal lateinit var right: (R) -> T

    fun left(operation: (L) -> T) {
        left = operation
    }

    fun right(operation: (R) -> T){
        right = operation
    }
}
