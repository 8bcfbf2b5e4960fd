/*
 * Holds a value that is exactly one of two cases, Left or Right, and fold picks the function for
 * the case present.
 */
package com.telsaria.studio.backend.util.functional

sealed class Either<out L, out R> {
    data class Left<out L>(val a: L) : Either<L, Nothing>()
    data class Right<out R>(val b: R) : Either<Nothing, R>()

    val isRight get() = this is Right<R>
    val isLeft get() = this is Left<L>

    fun <L> left(a: L) = Left(a)
    fun <R> right(b: R) = Right(b)

    fun fold(fnL: (L) -> Any, fnR: (R) -> Any): Any =
        when (this) {
            is Left -> fnL(a)
            is Right -> fnR(b)
        }

    /**
     * The empty lambda maps a Left to Unit, so only a Right runs fn.
     */
    fun foldIfRight(fn: (R) -> Any) = fold({  }, fn)
}
