/*
 * Reusable function object that maps an entity attribute to its name.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.common.model.EntityAttribute

object AttributeNameMapper : (EntityAttribute) -> String {
    override fun invoke(it: EntityAttribute): String = it.name
}
