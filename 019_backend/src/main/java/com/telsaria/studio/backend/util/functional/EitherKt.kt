/*
 * Helpers for a two-case Either whose Left holds `a` and Right holds `b`: flatMap and map stop at
 * the first Left, getOrElse, computeIfRight and compute collapse both cases into one value, and
 * onLeft/onRight run a side effect but return the same instance for chaining.
 */
package com.telsaria.studio.backend.util.functional

/**
 * Applies the receiver first, then f: with g = {x+1} and f = {y*2}, g.c(f)(3) is 8.
 */
fun <A, B, C> Function1<A, B>.c(f: Function1<B, C>) = { x: A -> f(invoke(x)) }

fun <T, L, R> Either<L, R>.flatMap(fn: (R) -> Either<L, T>): Either<L, T> {
    return when (this) {
        is Either.Left -> Either.Left(a)
        is Either.Right -> fn(b)
    }
}

fun <T, L, R> Either<L, R>.map(fn: (R) -> T): Either<L, T> {
    // Wraps fn's output with `right` via c, so flatMap gets a function that returns an Either.
    return flatMap(fn.c(::right))
}

fun <T, L, R> Either<L, R>.mapLeft(fn: (L) -> T): Either<T, R> {
    return when (this) {
        is Either.Right -> Either.Right(b)
        is Either.Left -> Either.Left(fn(a))
    }
}

fun <L, R> Either<L, R>.getOrElse(value: R): R =
        when (this) {
            is Either.Right -> b
            is Either.Left -> value
        }

fun <L, R> Either<L, R>.getOrElse(valueSupplier: (L) -> R): R =
    when (this) {
        is Either.Right -> b
        is Either.Left -> valueSupplier(a)
    }

fun <L, R, T> Either<L, R>.computeIfRight(fn: (R) -> T): T? {
    return when (this) {
        is Either.Right -> fn(b)
        is Either.Left -> null
    }
}

fun <L, R, T> Either<L, R>.compute(setup: ComputeBuilder<L, R, T>.() -> Unit): T {
    // setup runs on every call, before the branch is chosen.
    val builder = ComputeBuilder<L, R, T>().apply(setup)
    return when (this) {
        is Either.Right -> builder.right(b)
        is Either.Left -> builder.left(a)
    }
}

fun <L, R> Either<L, R>.consume(setup: ComputeBuilder<L, R, Unit>.() -> Unit) {
    compute(setup)
}

fun <T> either(operation: () -> T) : Either<Exception, T> {
    try {
        return Either.Right(operation())
    } catch (e: Exception) {
        return Either.Left(e)
    }
}

fun <L, R> R.toEitherRight(): Either<L, R> = Either.Right(this)

fun <L, R> L.toEitherLeft(): Either<L, R> = Either.Left(this)

fun <L, R, T> Either<L, R>.onLeft(operation: (L) -> T): Either<L, R> {
    if (this is Either.Left) {
        operation(this.a)
    }
    return this
}

fun <L, R, T> Either<L, R>.onRight(operation: (R) -> T): Either<L, R> {
    if (this is Either.Right) {
        operation(this.b)
    }
    return this
}
