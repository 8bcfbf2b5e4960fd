/*
 * Passes a name/value pair only when neither element is null.
 */
package com.telsaria.studio.backend.ed

object HasBothNamesAndValues : (Pair<String?, String?>) -> Boolean {
    override fun invoke(p: Pair<String?, String?>): Boolean = p.first != null && p.second != null
}
