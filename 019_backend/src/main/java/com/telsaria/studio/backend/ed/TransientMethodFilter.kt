package com.telsaria.studio.backend.ed

import com.telsaria.studio.common.model.Method
import java.util.HashSet

/**
 * Matches transient methods whose names are scheduled for removal
 */
class TransientMethodFilter(private val methodNamesToRemove: HashSet<String>) : (Method) -> Boolean {
    /**
     * A listed name alone does not match; the method must also carry the Transient annotation.
     */
    override fun invoke(method: Method): Boolean = method.name in methodNamesToRemove &&
            "Transient" in method.annotations
}
