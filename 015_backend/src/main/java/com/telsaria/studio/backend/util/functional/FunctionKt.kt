/*
 * Tries each input in iteration order until the function returns Right, yielding that first
 * success or every failure paired with its input.
 */
package com.telsaria.studio.backend.util.functional

public fun <I, O> executeFunctionUntilSuccess(
    inputs: Collection<I>,
    function: (I) -> Either<Exception, O>
): Either<List<Execution<I, Exception>>, Execution<I, O>> {
    val errors = mutableListOf<Execution<I, Exception>>()
    inputs.forEach {
        val result = function.invoke(it)
        if (result is Either.Left) {
            val exception = it.results(result.a)
            errors.add(exception)
        } else if (result is Either.Right) {
            val output = it.results(result.b)
            // Returns at the first Right, so later inputs are never passed to the function.
            return Either.Right(output)
        }
    }

    // Empty inputs give Left of an empty list.
    return Either.Left(errors)
}

public fun <I, O> I.results(result: O): Execution<I, O> = Execution(this, result)
