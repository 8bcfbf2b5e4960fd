/*
 * Turns an argument into its name and its expression text; the name is null for positional
 * arguments.
 */
package com.telsaria.studio.backend.ed

import org.jetbrains.kotlin.psi.KtValueArgument

object ValueArgumentToPair : (KtValueArgument) -> Pair<String?, String?> {
    override fun invoke(argument: KtValueArgument): Pair<String?, String?> =
            argument.getArgumentName()?.asName?.asString() to argument.getArgumentExpression()?.text
}
