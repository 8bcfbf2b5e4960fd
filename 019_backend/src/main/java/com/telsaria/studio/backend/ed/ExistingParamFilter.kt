/*
 * Predicate that accepts a pair only when both of its values are non-null.
 */
package com.telsaria.studio.backend.ed

object ExistingParamFilter : (Pair<String?, String?>) -> Boolean {
    override fun invoke(it: Pair<String?, String?>): Boolean =
            it.first != null && it.second != null
}
