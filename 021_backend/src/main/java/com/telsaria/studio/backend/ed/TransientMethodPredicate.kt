/*
 * Matches a method only when its name is in the given set and its annotations include "Transient";
 * both conditions must hold.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.common.model.Method
import java.util.HashSet
import java.util.function.Predicate

class TransientMethodPredicate(private val methodNamesToRemove: HashSet<String>) : Predicate<Method> {
    override fun test(t: Method): Boolean {
        return methodNamesToRemove.contains(t.name) &&
                t.annotations.contains("Transient")
    }
}
