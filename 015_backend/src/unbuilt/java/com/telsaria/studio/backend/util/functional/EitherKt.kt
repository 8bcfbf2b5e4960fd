/*
 * Extension helpers for Either: composition, mapping over either side, extraction with defaults,
 * exception capture and side-effect hooks.
 */
package com.telsaria.studio.backend.util.functional

/**
 * Composes this function with [f]: the result of this function is passed to [f].
 */
public fun <A, B, C> ((A) -> B).c(f: (B) -> C): (A) -> C = {
    f(this(it))
}

public fun <T, L, R> Either<L, R>.flatMap(fn: (R) -> Either<L, T>): Either<L, T> = when (this) {
    is Either.Left -> Either.Left(a)
    is Either.Right -> fn(b)
}

/**
 * Composes fn with this::right and hands the result to flatMap, so a Left passes through
 * unchanged.
 */
public fun <T, L, R> Either<L, R>.map(fn: (R) -> T): Either<L, T> = flatMap(fn.c(this::right))

public fun <T, L, R> Either<L, R>.mapLeft(fn: (L) -> T): Either<T, R> = when (this) {
    is Either.Right -> Either.Right(b)
    is Either.Left -> Either.Left(fn(a))
}

public fun <L, R> Either<L, R>.getOrElse(value: R): R = when (this) {
    is Either.Left -> value
    is Either.Right -> b
}

/**
 * Unlike the value overload, the fallback is computed only for Left and receives the left value.
 */
public fun <L, R> Either<L, R>.getOrElse(valueSupplier: (L) -> R): R = when (this) {
    is Either.Left -> valueSupplier(a)
    is Either.Right -> b
}

public fun <L, R, T> Either<L, R>.computeIfRight(fn: (R) -> T): T? = when (this) {
    is Either.Left -> null
    is Either.Right -> fn(b)
}

/**
 * setup registers the handlers first, then the builder's left or right is called with the value of
 * the matching side.
 */
public fun <L, R, T> Either<L, R>.compute(setup: ComputeBuilder<L, R, T>.() -> Unit): T = with(ComputeBuilder<L, R, T>()) {
    setup()
    return@with when (this@compute) {
        is Either.Left -> left(a)
        is Either.Right -> right(b)
    }
}

public fun <L, R> Either<L, R>.consume(setup: ComputeBuilder<L, R, Unit>.() -> Unit) = compute(setup)

/**
 * Catches Exception only, so either { 1 / 0 } gives Left(ArithmeticException).
 */
public fun <T> either(operation: () -> T): Either<Exception, T> = try {
    Either.Right(operation.invoke())
} catch (e: Exception) {
    Either.Left(e)
}

public fun <L, R> R.toEitherRight(): Either<L, R> = Either.Right(this)

public fun <L, R> L.toEitherLeft(): Either<L, R> = Either.Left(this)

/**
 * Returns the receiver itself, so calls chain, and the operation's result is discarded.
 */
public inline fun <L, R, T : Any?> Either<L, R>.onLeft(operation: (L) -> T) = apply {
    if (this is Either.Left) {
        operation.invoke(a)
    }
}

public inline fun <L, R, T : Any?> Either<L, R>.onRight(operation: (R) -> T) = apply {
    if (this is Either.Right) {
        operation.invoke(b)
    }
}
