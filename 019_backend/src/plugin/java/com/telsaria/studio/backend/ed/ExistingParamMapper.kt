package com.telsaria.studio.backend.ed

import org.jetbrains.kotlin.psi.KtValueArgument

/**
 * Maps an argument to the pair of its name and expression text; either may be null.
 */
object ExistingParamMapper : (KtValueArgument) -> Pair<String?, String?> {
    /**
     * Positional arguments have no name, so the first element is null for them.
     */
    override fun invoke(it: KtValueArgument): Pair<String?, String?> =
            Pair(it.getArgumentName()?.asName?.asString(), it.getArgumentExpression()?.text)
}
