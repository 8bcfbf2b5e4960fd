/*
 * Two-case result type: a value is a Left holding a or a Right holding b, and fold picks the
 * handler by case.
 */
package com.telsaria.studio.backend.util.functional

sealed class Either<out L, out R> {
    data class Left<out L>(val a: L): Either<L, Nothing>()
    data class Right<out R>(val b: R): Either<Nothing, R>()

    fun <L> left(a: L) = Left(a)
    fun <R> right(b: R) = Right(b)

    val isRight get() = this is Right<R>
    val isLeft get() = this is Left<L>

    fun fold(fnL: (L) -> Any, fnR: (R) -> Any): Any =
        when(this) {
            is Left -> fnL(a)
            is Right -> fnR(b)
        }

    /**
     * A Left yields Unit and the Right handler is never called.
     */
    fun foldIfRight(fn: (R) -> Any): Any = fold({ Unit }, fn)
}
