/*
 * Accepts an attribute only when it is non-transient and has isCreateField set.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.model.EntityAttribute

object AttributeFieldFilter : (EntityAttribute) -> Boolean {
    override fun invoke(it: EntityAttribute): Boolean = !it.isTransient && it.isCreateField
}
