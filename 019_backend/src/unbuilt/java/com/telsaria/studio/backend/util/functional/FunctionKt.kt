/*
 * Tries inputs in iteration order until one succeeds and returns that input with its value; if
 * none succeeds, it returns every error paired with its input, which is an empty list for empty
 * inputs.
 */
package com.telsaria.studio.backend.util.functional

fun <I, O> executeFunctionUntilSuccess(
        inputs: Collection<I>,
        function: (I) -> Either<Exception, O>): Either<List<Execution<I, Exception>>, Execution<I, O>> {
    val errors = ArrayList<Execution<I, Exception>>()
    inputs.forEach {
        function(it).apply {
            when(this) {
                is Either.Left -> errors.add(it.results(a))
                is Either.Right -> return Either.Right(Execution(it, b))
            }
        }
    }
    return Either.Left(errors)
}

fun <I, O> I.results(result: O): Execution<I, O> {
    return Execution(this, result)
}
